/*
 * Restarts an index rollover on demand. The source rollover index is looked up among the stored
 * task records, and the record's esIndex is wrapped in a rollover work item. That item is handed
 * to the injected rollover task. Spring injects both the record service and the rollover task.
 */
package com.garmevel.elog.esearch.service;

import com.google.common.base.Preconditions;
import com.garmevel.elog.core.api.entity.RolloverTaskRecord;
import com.garmevel.elog.core.api.service.RolloverTaskRecordService;
import com.garmevel.elog.esearch.task.ElogIndexRolloverTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElogTaskOptService {

    private static final Logger log = LoggerFactory.getLogger(ElogTaskOptService.class);

    @Autowired
    private RolloverTaskRecordService rolloverTaskRecordService;

    @Autowired
    private ElogIndexRolloverTask elogIndexRolloverTask;

    /**
     * Submits a rollover of the record's index. Throws NullPointerException, with srcRolloverIndex
     * in the message, when no rollover task record exists for that index.
     */
    public void restartTask(String srcRolloverIndex) {
        RolloverTaskRecord taskRecord = rolloverTaskRecordService.getRecordBySrcRolloverIndex(srcRolloverIndex);
        Preconditions.checkNotNull(taskRecord, "task record not exists, srcRolloverIndex is " + srcRolloverIndex);
        // RolloverIndexWork is a non-static inner class, so it is created on the
        // elogIndexRolloverTask instance with a qualified new; it receives the record's esIndex,
        // not srcRolloverIndex.
        elogIndexRolloverTask.submitWork(elogIndexRolloverTask.new RolloverIndexWork(taskRecord.getEsIndex()));
    }
}
