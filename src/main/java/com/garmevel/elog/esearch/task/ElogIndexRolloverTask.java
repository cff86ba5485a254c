/*
 * Rolls over the write index of every business app. Each run rebuilds the list of app names,
 * derives each app's write alias through IndexNamingHelp, and submits a RolloverIndexWork only
 * when that alias exists. Apps without a write alias are skipped in that run. Quartz does not run
 * two instances of this job at once.
 */
package com.garmevel.elog.esearch.task;

import com.google.common.collect.Lists;
import com.garmevel.elog.core.api.service.BizApplicationService;
import com.garmevel.elog.esearch.helper.IndexNamingHelp;
import com.garmevel.elog.esearch.helper.IndexOptHelper;

import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DisallowConcurrentExecution
public class ElogIndexRolloverTask extends AbstractElogIndexJob {
    private final static Logger log = LoggerFactory.getLogger(ElogIndexRolloverTask.class);

    @Autowired
    private BizApplicationService bizApplicationService;

    /**
     * Holds the app names from the last successful refresh.
     */
    private List<String> indices = Lists.newArrayList();

    @Override
    protected void process(JobDataMap jobDataMap) {
        freshIndicesList();
        indices.forEach(index -> {
            String writePointerIndex = IndexNamingHelp.getWriteAlias(index);
            if (IndexOptHelper.isIndexExists(client, writePointerIndex)) {
                submitWork(new TaskHolder.RolloverIndexWork(index, writePointerIndex));
            }
        });
    }

    private void freshIndicesList() {
        try {
            // The list is filled separately and assigned only at the end, so a failure partway
            // leaves the previous complete list in place instead of a partial one.
            List<String> newIndices = Lists.newArrayList();
            bizApplicationService.getAllApp().forEach(bizApp ->
            {
                newIndices.add(bizApp.getAppName());
            });
            indices = newIndices;
        } catch (Throwable throwable) {
            log.error("", throwable);
        }

    }
}
