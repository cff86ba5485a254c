/*
 * Drives the index lifecycle jobs one at a time against Elasticsearch and a MariaDB schema, with a
 * random prefix on app names, indices, templates and row ids so the after-class hook can remove
 * everything by pattern. The effects of a job may show up after process returns, so each step
 * polls with await until the alias mark that the next job needs is present. The rollover test
 * follows one chain: template update, rollover once the write index holds more than esMaxDocs,
 * then block-write, shrink and move-alias, each started from the mark the previous step left on
 * the old index. The clear test checks retention against the newest _collectTime in each index.
 */
package com.garmevel.elog.esearch.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.entity.RolloverTaskRecord;
import com.garmevel.elog.core.api.service.RolloverTaskRecordService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.esearch.config.SearchConfigReader;
import com.garmevel.elog.esearch.helper.IndexOptHelper;
import com.garmevel.elog.esearch.service.ElogIndexTemplateService;
import com.garmevel.elog.esearch.service.ElogSearchOptService;
import com.garmevel.elog.esearch.service.ElogTaskOptService;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Client;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDataMap;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The index lifecycle jobs of the scheduler service, each run once through process (the
 * scheduling itself is shown by ElogSchedulerStarterTest), against the Elasticsearch node of
 * stubs/elasticsearch.sh and MariaDB.
 */
public class IndexLifecycleTest {

    /**
     * Derived names such as elog_<prefix>* and read_elog_<prefix>* let cleanup match every index
     * of this run and nothing else.
     */
    private static final String PREFIX = "life-" + UUIDHexGenerator.generate().substring(0, 8) + "-";
    private static final String ROLL = PREFIX + "roll";
    private static final String CLEAR = PREFIX + "clear";

    private static AnnotationConfigApplicationContext context;
    private static JdbcTemplate jdbc;
    private static Client client;

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        client = ElogSearchUtil.getClient();
        context.getBean(ElogIndexTemplateService.class).createDefaultIndexTemplate();
    }

    @AfterClass
    public static void stop() {
        // Deletes both the dated indices and the read_ indices that the shrink step produces, plus
        // every template whose name contains the prefix.
        client.admin().indices().prepareDelete("elog_" + PREFIX + "*", "read_elog_" + PREFIX + "*").get();
        client.admin().indices().prepareDeleteTemplate("*" + PREFIX + "*").get();
        // Rows are matched by prefix on their ids, or on esIndex for rollover records, since those
        // rows are keyed by the app name; field rows are removed before the format they point to.
        jdbc.update("DELETE FROM biz_application WHERE id LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM rollover_task_record WHERE esIndex LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM log_collect_config WHERE id LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM log_format_field WHERE id LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM log_format WHERE id LIKE ?", PREFIX + "%");
        context.close();
    }

    /**
     * The job is created through the context's bean factory so its dependencies are autowired, and
     * then runs a single pass with an empty JobDataMap instead of being scheduled.
     */
    private static <T extends AbstractElogIndexJob> T job(Class<T> jobClass) {
        T job = context.getAutowireCapableBeanFactory().createBean(jobClass);
        job.process(new JobDataMap());
        return job;
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds in all, then fails naming the step that
     * never completed.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * True when the alias is among the aliases of exactly that index.
     */
    private static boolean hasAlias(String index, String alias) {
        return IndexOptHelper.getIndexAliasMetaData(client, index).get(index).stream()
                .anyMatch(aliasMetaData -> aliasMetaData.alias().equals(alias));
    }

    /**
     * Settings come back as strings, so callers compare against "true" or "1".
     */
    private static String indexSetting(String index, String key) {
        return client.admin().indices().prepareGetSettings(index).get().getSetting(index, key);
    }

    /**
     * Formats the UTC time with the same pattern the stored logs use, e.g. 72 gives a time three
     * days back.
     */
    private static String utcHoursAgo(int hours) {
        return DateTimeFormatter.ofPattern(DateUtil.DEFAULT_PATTERN).format(ZonedDateTime.now(ZoneId.of("UTC")).minusHours(hours));
    }

    /**
     * Each log goes out in its own addBatchRecords call with the current time; the refresh makes
     * all of them count in the document total that the rollover job compares with esMaxDocs.
     */
    private static void addLogs(int count) {
        for (int i = 1; i <= count; i++) {
            Map<String, Object> log = Maps.newHashMap();
            log.put("_es_index", ROLL);
            log.put("_sortedId", "id" + i);
            log.put("_collectTime", utcHoursAgo(0));
            log.put("_log", "log " + i);
            context.getBean(ElogSearchOptService.class).addBatchRecords(Lists.newArrayList(log));
        }
        client.admin().indices().prepareRefresh(ROLL).get();
    }

    @Test
    public void fullWriteIndexRollsOverAndTheOldOneIsBlockedShrunkAndItsAliasMoved() throws Exception {
        // the app, its log format with one field and its collect config
        jdbc.update("INSERT INTO biz_application (id, appName) VALUES (?, ?)", PREFIX + "app", ROLL);
        // Log format with JSON mode and useCollectTime set, holding one long field costTime; the
        // collect config below links it to ROLL.
        jdbc.update("INSERT INTO log_format (id, name, logMode, useCollectTime) VALUES (?, ?, 'JSON', 1)", PREFIX + "fmt", PREFIX + "fmt");
        jdbc.update("INSERT INTO log_format_field (id, logFormatId, fieldKey, fieldType) VALUES (?, ?, 'costTime', 'long')",
                PREFIX + "field", PREFIX + "fmt");
        jdbc.update("INSERT INTO log_collect_config (id, appName, logFormatId) VALUES (?, ?, ?)", PREFIX + "roll", ROLL, PREFIX + "fmt");

        // template update: the app's next index gets its format's fields
        job(ElogTemplateUpdateTask.class);
        // The template update job read these rows and created the template elog-<app> for ROLL.
        assertEquals(1, client.admin().indices().prepareGetTemplates("elog-" + ROLL).get().getIndexTemplates().size());

        // a write index (two shards by the project's template) holding more than esMaxDocs (2 here)
        // documents
        SearchConfigReader.config.setEsMaxDocs(2);
        // Synchronous creation guarantees the write index exists before findDailyWriteIndex reads
        // it.
        context.getBean(ElogIndexTemplateService.class).syncCreateFirstRolloverIndex(ROLL);
        String oldIndex = IndexOptHelper.findDailyWriteIndex(client, ROLL);
        addLogs(3);

        job(ElogIndexRolloverTask.class);
        // Waits until the write alias points at another index; that new index ends with -000002
        // and has costTime mapped as long, which shows it was created from the updated template.
        await("rollover", () -> !oldIndex.equals(IndexOptHelper.findDailyWriteIndex(client, ROLL)));
        String newIndex = IndexOptHelper.findDailyWriteIndex(client, ROLL);
        assertTrue(newIndex, newIndex.endsWith("-000002"));
        String mapping = client.admin().indices().prepareGetMappings(newIndex).get()
                .getMappings().get(newIndex).get("elog").source().toString();
        assertTrue(mapping, mapping.contains("\"costTime\":{\"type\":\"long\"}"));
        // The rollover leaves the alias elog-pre-blockwrite on the old index, and that alias is
        // what the block-write job looks for.
        await("blockwrite mark", () -> hasAlias(oldIndex, "elog-pre-blockwrite"));

        job(ElogIndexBlockWriteTask.class);
        await("shrink mark", () -> hasAlias(oldIndex, "elog-pre-shrink"));
        // Block-write sets index.blocks.write on the old index and then marks it for the shrink
        // job.
        assertEquals("true", indexSetting(oldIndex, "index.blocks.write"));

        job(ElogIndexShrinkTask.class);
        await("movealias mark", () -> hasAlias(oldIndex, "elog-pre-movealias"));

        job(ElogMoveAliasTask.class);
        // The shrunk copy of the old index is named with the read_ prefix.
        String readIndex = "read_" + oldIndex;
        // Once move-alias deletes the old index, the app alias covers both the read index and the
        // new write index, so a search on ROLL still counts all 3 logs.
        await("old index deleted", () -> !IndexOptHelper.isIndexExists(client, oldIndex));
        assertTrue(hasAlias(readIndex, ROLL));
        assertTrue(hasAlias(newIndex, ROLL));
        assertEquals(3L, client.prepareSearch(ROLL).setSize(0).get().getHits().getTotalHits());
        // after the force merge the shrunk index gets its replica back
        await("replicas recovered", () -> "1".equals(indexSetting(readIndex, "index.number_of_replicas")));

        // each step is recorded on the old index's row
        RolloverTaskRecordService records = context.getBean(RolloverTaskRecordService.class);
        // The delete is the last step recorded, so waiting for it ensures every field of the row
        // is filled before the row is read.
        await("delete recorded", () -> records.getRecordBySrcRolloverIndex(oldIndex).getDeleteIndex() != null);
        RolloverTaskRecord record = records.getRecordBySrcRolloverIndex(oldIndex);
        assertEquals(ROLL, record.getEsIndex());
        assertEquals(newIndex, record.getRolloverIndex());
        assertEquals(oldIndex, record.getBlockWrite());
        assertEquals(readIndex, record.getShrinkIndex());
        assertEquals(ROLL, record.getMoveAlias());
        assertEquals(oldIndex, record.getDeleteIndex());

        // the restart of the old index's task rolls its app over again
        addLogs(3);
        context.getBean(ElogTaskOptService.class).restartTask(oldIndex);
        await("restarted rollover", () -> IndexOptHelper.findDailyWriteIndex(client, ROLL).endsWith("-000003"));
    }

    @Test
    public void indexOlderThanItsRetentionIsDeletedAndOneWithinItKept() throws Exception {
        // Only a retention of 2 days is configured for CLEAR; it has no format and no application
        // row.
        jdbc.update("INSERT INTO log_collect_config (id, appName, retentionDay) VALUES (?, ?, 2)", PREFIX + "clear", CLEAR);
        // Both names carry an old date, so only the _collectTime inside each index can tell the
        // expired one (72 hours) from the kept one (5 hours).
        String expired = "elog_" + CLEAR + "-20200101-000001";
        String kept = "elog_" + CLEAR + "-20200102-000002";
        // newest logs three days and five hours old, with a retention of two days
        for (String[] index : new String[][]{{expired, utcHoursAgo(72)}, {kept, utcHoursAgo(5)}}) {
            // Each index carries the CLEAR alias so the clear job can find it by app, and the
            // IMMEDIATE refresh makes its document visible to the job's query at once.
            client.admin().indices().prepareCreate(index[0]).addAlias(new Alias(CLEAR)).get();
            client.prepareIndex(index[0], "elog").setSource("_collectTime", index[1], "_log", "log")
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
        }

        job(ElogIndexClearTask.class);
        await("expired index deleted", () -> !IndexOptHelper.isIndexExists(client, expired));
        // The one-second pause gives the job time to delete the kept index as well if it were
        // going to, before asserting that it survives.
        Thread.sleep(1000);
        assertTrue(IndexOptHelper.isIndexExists(client, kept));
        assertFalse(IndexOptHelper.isIndexExists(client, expired));
    }
}
