/*
 * Spring service with an injected rollover task record service. Quartz does not run two instances
 * of this job at once. Its process step reads nothing from the job data map and submits no work.
 */
package com.garmevel.elog.esearch.task;

import com.garmevel.elog.core.api.service.RolloverTaskRecordService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DisallowConcurrentExecution
public class ElogNodeStatsTask extends AbstractElogIndexJob {
    private static final Logger log = LoggerFactory.getLogger(ElogNodeStatsTask.class);

    @Autowired
    private RolloverTaskRecordService rolloverTaskRecordService;


    @Override
    protected void process(JobDataMap jobDataMap) {
    }
}
