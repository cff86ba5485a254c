/*
 * Starts the scheduler service the way ElogSchedulerStarter does and checks it end to end. start
 * works in a fixed order: the AlarmGateway server first so that posts are captured, the index
 * template before logs are written, a refresh so the logs can be searched, and accounts and group
 * before the alarms that name them. The alarms are saved before the starter runs so they are
 * scheduled at start. The first test checks the built-in triggers and the alarm results, records
 * and posts; the second drives the search alarm job calls of ElogSchedulerFactory directly. stop
 * closes the scheduler and alarm server and removes indices and rows by prefix.
 */
package com.garmevel.elog.esearch;

import static com.garmevel.elog.esearch.constant.SearchConstants.JobDataKey.ELOG_BUILD_IN_TRIGGER_GROUP;
import static com.garmevel.elog.esearch.constant.SearchConstants.JobDataKey.TRIGGER_INDEX_CLEAR;
import static com.garmevel.elog.esearch.constant.SearchConstants.JobDataKey.TRIGGER_INDEX_ROLLOVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.alarm.AlarmStarter;
import com.garmevel.elog.common.define.ComparisonDef;
import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.api.service.SearchAlarmService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.esearch.quartz.ElogSchedulerFactory;
import com.garmevel.elog.esearch.service.ElogIndexTemplateService;
import com.garmevel.elog.esearch.service.ElogSearchOptService;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.AlarmGateway;

/**
 * The scheduler service as ElogSchedulerStarter starts it: saved search alarms run at start and
 * post through the alarm server to the CMS stand-in (AlarmGateway, port 8088); the search alarm
 * job calls of ElogSchedulerFactory. Elasticsearch of stubs/elasticsearch.sh and MariaDB.
 */
public class ElogSchedulerStarterTest {

    private static final String PREFIX = "sched-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    private static AnnotationConfigApplicationContext context;
    private static JdbcTemplate jdbc;
    /**
     * Filled by the gateway's thread as posts arrive, so it is read only inside a block
     * synchronized on the list.
     */
    private static List<AlarmGateway.Post> posts;
    /**
     * Both alarms need two matching logs: app "two" has two, so it fires, and app "one" has one,
     * so it does not.
     */
    private static SearchAlarm twoErrors;
    private static SearchAlarm oneError;

    @BeforeClass
    public static void start() throws Exception {
        posts = AlarmGateway.start(8088);
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        context.getBean(ElogIndexTemplateService.class).createDefaultIndexTemplate();
        // Of the three logs of app "two", two contain "error"; app "one" has a single such log,
        // and the results of 2 and 1 checked later come from these texts.
        context.getBean(ElogSearchOptService.class).addBatchRecords(Lists.newArrayList(
                log("two", "1", "disk error"), log("two", "2", "network error"), log("two", "3", "all fine"),
                log("one", "4", "disk error")));
        // Refreshing makes the documents visible to search before the jobs first run at start.
        ElogSearchUtil.getClient().admin().indices().prepareRefresh(PREFIX + "two", PREFIX + "one").get();

        // The account's rtx and weixin values become the two recipients in the post, in that
        // order.
        jdbc.update("INSERT INTO alarm_account (id, accountName, rtx, weixin) VALUES (?, ?, ?, ?)",
                PREFIX + "ann", PREFIX + "ann", "rtx-" + PREFIX, "wx-" + PREFIX);
        jdbc.update("INSERT INTO alarm_account_group (id, name) VALUES (?, ?)", PREFIX + "ops", PREFIX + "ops");
        jdbc.update("INSERT INTO alarm_account_to_group (id, accountId, groupId) VALUES (?, ?, ?)",
                PREFIX + "ann-ops", PREFIX + "ann", PREFIX + "ops");
        twoErrors = searchAlarm("two", 2);
        oneError = searchAlarm("one", 2);

        ElogSchedulerStarter.start(context);
    }

    @AfterClass
    public static void stop() {
        // The scheduler closes before the alarm server stops, and the static instance is cleared
        // so a later start creates a new one.
        context.getBean(ElogSchedulerFactory.class).close();
        AlarmStarter.stop();
        AlarmStarter.instance = null;
        // The wildcard matches the indices whose names carry the "elog_" prefix, where these logs
        // were written.
        ElogSearchUtil.getClient().admin().indices().prepareDelete("elog_" + PREFIX + "*").get();
        jdbc.update("DELETE FROM alarm_record WHERE appName LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM search_alarm WHERE appName LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account_to_group WHERE id LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account_group WHERE id LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account WHERE id LIKE ?", PREFIX + "%");
        context.close();
    }

    private static Map<String, Object> log(String app, String id, String text) {
        Map<String, Object> log = Maps.newHashMap();
        log.put("_es_index", PREFIX + app);
        log.put("_sortedId", PREFIX + id);
        // The collect time is the current UTC time in DateUtil's pattern, so the logs fall inside
        // the alarms' date range when the jobs first run.
        log.put("_collectTime", DateTimeFormatter.ofPattern(DateUtil.DEFAULT_PATTERN).format(ZonedDateTime.now(ZoneId.of("UTC"))));
        log.put("_log", text);
        return log;
    }

    /**
     * Saves an alarm that counts logs whose _log field contains the threshold and fires when that
     * count reaches triggerCount; its group is the one inserted in start.
     */
    private static SearchAlarm searchAlarm(String app, int triggerCount) {
        SearchAlarm searchAlarm = new SearchAlarm();
        searchAlarm.setAppName(PREFIX + app);
        searchAlarm.setAlarmName("errors");
        searchAlarm.setDescription("errors of " + app);
        searchAlarm.setAlarmInterval(60);
        searchAlarm.setDateRange(10);
        searchAlarm.setFieldKey("_log");
        searchAlarm.setComparison(ComparisonDef.CONTAIN);
        searchAlarm.setThreshold("ERROR");
        searchAlarm.setTriggerCount(triggerCount);
        searchAlarm.setCmsAlarmId(PREFIX + "ops");
        context.getBean(SearchAlarmService.class).save(searchAlarm);
        return searchAlarm;
    }

    /**
     * Calls value up to 200 times, 100 ms apart, about twenty seconds in all; a null means not
     * yet, the first non-null value is returned, and otherwise an AssertionError names what was
     * awaited.
     */
    private static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static String lastExecuteResult(SearchAlarm searchAlarm) {
        return context.getBean(SearchAlarmService.class).getEntityById(searchAlarm.getId()).getLastExecuteResult();
    }

    private static List<String> recordIds(String app) {
        return jdbc.queryForList("SELECT id FROM alarm_record WHERE appName = ?", String.class, PREFIX + app);
    }

    /**
     * Keeps posts whose first content field holds the prefixed app name followed by a space, so
     * one app's name cannot match as part of a longer one.
     */
    private static List<Map<String, String>> postsAbout(String app) {
        synchronized (posts) {
            return posts.stream().map(post -> post.fields)
                    .filter(form -> form.getOrDefault("data[0][content]", "").contains(PREFIX + app + " "))
                    .collect(Collectors.toList());
        }
    }

    @Test
    public void savedSearchAlarmsRunWhenTheServiceStarts() throws Exception {
        Scheduler scheduler = context.getBean(ElogSchedulerFactory.class).getScheduler();
        assertTrue(scheduler.isStarted());
        Trigger rollover = scheduler.getTrigger(TriggerKey.triggerKey(TRIGGER_INDEX_ROLLOVER, ELOG_BUILD_IN_TRIGGER_GROUP));
        // Repeat intervals are in milliseconds: ten minutes for rollover and sixty for index
        // clearing, among six triggers in the built-in group.
        assertEquals(10 * 60000L, ((SimpleTrigger) rollover).getRepeatInterval());
        Trigger clear = scheduler.getTrigger(TriggerKey.triggerKey(TRIGGER_INDEX_CLEAR, ELOG_BUILD_IN_TRIGGER_GROUP));
        assertEquals(60 * 60000L, ((SimpleTrigger) clear).getRepeatInterval());
        assertEquals(6, scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(ELOG_BUILD_IN_TRIGGER_GROUP)).size());

        // two matching logs reach the trigger count: a record, its execution, one post
        String recordId = await("alarm record", () -> recordIds("two").isEmpty() ? null : recordIds("two").get(0));
        await("two-log result", () -> "2".equals(lastExecuteResult(twoErrors)) ? true : null);
        assertNotNull(context.getBean(SearchAlarmService.class).getEntityById(twoErrors.getId()).getLastExecuteTime());
        // The post form carries one data entry per channel: rtx first, then weixin, each addressed
        // to the account's value.
        Map<String, String> form = await("post", () -> postsAbout("two").isEmpty() ? null : postsAbout("two").get(0));
        assertEquals(recordId, form.get("alarmRecordId"));
        assertEquals("日志系统告警（查询告警）（dev）", form.get("data[0][title]"));
        assertEquals("rtx", form.get("data[0][channel]"));
        assertEquals("rtx-" + PREFIX, form.get("data[0][to]"));
        assertEquals("weixin", form.get("data[1][channel]"));
        assertEquals("wx-" + PREFIX, form.get("data[1][to]"));

        // a single matching log stores and posts nothing
        await("one-log result", () -> "1".equals(lastExecuteResult(oneError)) ? true : null);
        // The extra second gives a late record or post time to appear before asserting that app
        // "one" has none and app "two" still has only one post.
        Thread.sleep(1000);
        assertTrue(recordIds("one").isEmpty());
        assertTrue(postsAbout("one").isEmpty());
        assertEquals(1, postsAbout("two").size());
    }

    @Test
    public void searchAlarmJobCallsActOnTheScheduler() throws Exception {
        ElogSchedulerFactory factory = context.getBean(ElogSchedulerFactory.class);
        Scheduler scheduler = factory.getScheduler();
        // No logs were written for app "none", so its run finds no match and stores "0".
        SearchAlarm searchAlarm = searchAlarm("none", 1);
        JobKey jobKey = ElogSearchUtil.getJobKey(searchAlarm);

        factory.addSearchAlarmJob(searchAlarm);
        // Taken from the job's first trigger; the later checks compare against this key.
        TriggerKey triggerKey = scheduler.getTriggersOfJob(jobKey).get(0).getKey();
        // added: runs at once (no logs for this app)
        await("first run", () -> lastExecuteResult(searchAlarm));
        assertEquals("0", lastExecuteResult(searchAlarm));

        factory.pauseSearchAlarmJob(searchAlarm);
        assertEquals(Trigger.TriggerState.PAUSED, scheduler.getTriggerState(triggerKey));
        factory.resumeSearchAlarmJob(searchAlarm);
        assertEquals(Trigger.TriggerState.NORMAL, scheduler.getTriggerState(triggerKey));

        // the data map change is stored with the job, which keeps its trigger; a missing job is refused
        factory.updateJobDataMap(jobKey, "note", "checked");
        assertEquals("checked", scheduler.getJobDetail(jobKey).getJobDataMap().getString("note"));
        assertEquals(triggerKey, scheduler.getTriggersOfJob(jobKey).get(0).getKey());
        try {
            // A job key with no job must be refused with an ElogCommonException.
            factory.updateJobDataMap(JobKey.jobKey("missing", PREFIX), "note", "checked");
            fail();
        } catch (ElogCommonException expected) {
        }

        // Clearing the stored result first means the await that follows can only be satisfied by
        // the triggered run.
        jdbc.update("UPDATE search_alarm SET lastExecuteResult = NULL WHERE id = ?", searchAlarm.getId());
        factory.triggerSearchAlarmJob(searchAlarm);
        await("triggered run", () -> lastExecuteResult(searchAlarm));

        // Deleting the job must remove both the job and its trigger from the scheduler.
        factory.deleteSearchAlarmJob(searchAlarm);
        assertFalse(scheduler.checkExists(jobKey));
        assertFalse(scheduler.checkExists(triggerKey));
    }
}
