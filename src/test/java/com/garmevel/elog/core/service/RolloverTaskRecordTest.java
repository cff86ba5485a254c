/*
 * Drives one rollover task record through the index lifecycle steps of RolloverTaskRecordService,
 * then restarts tasks through ElogTaskOptService. Each step writes its index argument into its own
 * column of a single record, which is found by its source index. The context adds the task option
 * service and the rollover task to the core configuration. The record row is removed by esIndex
 * after the class, and APP is random per run so the paging count of one holds.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.entity.RolloverTaskRecord;
import com.garmevel.elog.core.api.service.RolloverTaskRecordService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.esearch.service.ElogTaskOptService;
import com.garmevel.elog.esearch.task.ElogIndexRolloverTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Against MariaDB elog: a rollover record through the steps of the index lifecycle, and the
 * restart of its task.
 */
public class RolloverTaskRecordTest {

    /**
     * APP serves both as the record's esIndex and as the app part of every index name built in the
     * test.
     */
    private static final String APP = "rollover-" + UUIDHexGenerator.generate().substring(0, 8);

    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void start() {
        // ElogTaskOptService and its rollover task (Elasticsearch client of 127.0.0.1:9300) beside the core
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class, ElogTaskOptService.class, ElogIndexRolloverTask.class);
    }

    @AfterClass
    public static void stop() {
        // The row delete has to run before close, because it takes the DataSource from the
        // context.
        new JdbcTemplate(context.getBean(DataSource.class)).update("DELETE FROM rollover_task_record WHERE esIndex = ?", APP);
        context.close();
    }

    @Test
    public void recordMovesThroughItsSteps() {
        RolloverTaskRecordService service = context.getBean(RolloverTaskRecordService.class);
        String oldIndex = "elog_" + APP + "-2024.01.01-000001";
        String newIndex = "elog_" + APP + "-2024.01.02-000002";
        String shrinkIndex = "shrink_" + oldIndex;

        // rollover creates the record keyed by oldIndex; every later step updates that same
        // record, so it must come first, and blockWrite stays null until its own step.
        service.rollover(APP, oldIndex, newIndex);
        RolloverTaskRecord record = service.getRecordBySrcRolloverIndex(oldIndex);
        assertEquals(newIndex, record.getRolloverIndex());
        assertNotNull(record.getCreateTime());
        assertNull(record.getBlockWrite());

        service.blockWrite(APP, oldIndex);
        service.shrink(APP, oldIndex, shrinkIndex);
        service.moveAlias(APP, oldIndex, shrinkIndex);
        service.deleteIndex(oldIndex);
        service.forceMerge(shrinkIndex);
        service.recoverReplicas(shrinkIndex);

        // After the steps, blockWrite and deleteIndex hold the old index; shrinkIndex, forceMerge
        // and recoverReplicas hold the shrink index; moveAlias holds the app name.
        record = service.getRecordBySrcRolloverIndex(oldIndex);
        assertEquals(APP, record.getEsIndex());
        assertEquals(newIndex, record.getRolloverIndex());
        assertEquals(oldIndex, record.getBlockWrite());
        assertEquals(shrinkIndex, record.getShrinkIndex());
        assertEquals(APP, record.getMoveAlias());
        assertEquals(oldIndex, record.getDeleteIndex());
        assertEquals(shrinkIndex, record.getForceMerge());
        assertEquals(shrinkIndex, record.getRecoverReplicas());

        RolloverTaskRecord filter = new RolloverTaskRecord();
        filter.setEsIndex(APP);
        assertEquals(1, service.getCountByPaging(filter));
        assertEquals(oldIndex, service.getEntityByPaging(10, 0, filter).get(0).getSrcRolloverIndex());
        // Records are found only by their source index, so the new index, which never rolled over,
        // has none.
        assertNull(service.getRecordBySrcRolloverIndex(newIndex));

        ElogTaskOptService taskOpt = context.getBean(ElogTaskOptService.class);
        // Restarting by an index that has a record must succeed; restarting by newIndex, which has
        // none, must throw a NullPointerException or the test fails.
        taskOpt.restartTask(oldIndex);
        try {
            taskOpt.restartTask(newIndex);
            fail("a task without record was restarted");
        } catch (NullPointerException expected) {
        }
    }
}
