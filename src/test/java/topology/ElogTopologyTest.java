/*
 * Starts the alarm topology in local mode against a freshly loaded schema and checks four outputs.
 * Rule alarms for log events and falcon metrics are read back from Alarm_Result_Topic. The
 * time-window status is read over HTTP, and heartbeat alarms are read from the in-process gateway.
 * Setup inserts all rows, starts the gateway, shortens the silence period, and starts the
 * heartbeat sender and result consumer before it launches the topology. All tests share one
 * topology and the received list, so results are told apart by app name and by this run's suffix.
 */
package topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backtype.storm.LocalCluster;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import constant.AlarmConstant;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AlarmGateway;
import stubs.FlumeEventSender;

/**
 * Runs `ElogTopology local` against the broker of stubs/kafka.sh, MariaDB and the alarm gateway
 * stand-in: log alarms, falcon metric alarms, app heartbeat alarm, time-window status.
 */
public class ElogTopologyTest {

    private static final String KAFKA = "127.0.0.1:9092";
    /**
     * Base-36 milliseconds, appended to ids and app names so this run's rows and results differ
     * from earlier runs and are deleted by suffix at the end.
     */
    private static final String SFX = Long.toString(System.currentTimeMillis(), 36);
    /**
     * APP carries a real-time and an aggregation rule, and MON_APP an aggregation rule for the
     * status query. QUIET_APP never sends and must get a heartbeat alarm; LIVE_APP sends every 3 s
     * and must not.
     */
    private static final String APP = "demo-" + SFX;
    private static final String MON_APP = "mon-" + SFX;
    private static final String QUIET_APP = "quiet-" + SFX;
    private static final String LIVE_APP = "live-" + SFX;
    /**
     * The falcon app name has no suffix, so its results are recognised by the suffixed strategy
     * ids instead.
     */
    private static final String FALCON = "elog-falcon";

    private static Connection db;
    private static List<AlarmGateway.Post> posts;
    private static ScheduledExecutorService liveSender;
    private static KafkaConsumer<String, String> results;
    /**
     * Every result of this run polled so far, kept across calls and tests; awaitResults appends to
     * it and filters it by app.
     */
    private static final List<JSONObject> received = new ArrayList<>();

    @BeforeClass
    public static void startTopology() throws Exception {
        // schema.sql is piped into the mariadb client. A non-zero exit fails setup, with the
        // client's merged output as the message.
        Process load = new ProcessBuilder("mariadb", "-h127.0.0.1", "-uroot")
            .redirectInput(new File("src/main/resources/schema.sql")).redirectErrorStream(true).start();
        assertEquals(new String(load.getInputStream().readAllBytes()), 0, load.waitFor());
        db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/elog", "root", "");
        for (String app : new String[] {APP, MON_APP, QUIET_APP, LIVE_APP}) {
            sql("insert into biz_application(id, appName) values(?, ?)", "ba-" + app, app);
        }
        // error fires per log. timeout needs 3 logs in 600 and slow needs 5, so MON_APP's two logs
        // stay in its window.
        sql("insert into alarm_rule(id, appName, alarmName, alarmType) values(?, ?, 'error', 'REAL_TIME')", "rt-" + SFX, APP);
        sql("insert into alarm_rule(id, appName, alarmName, alarmType) values(?, ?, 'timeout', 'AGGREGATION')", "agg-" + SFX, APP);
        sql("insert into alarm_rule(id, appName, alarmName, alarmType) values(?, ?, 'slow', 'AGGREGATION')", "mon-" + SFX, MON_APP);
        sql("insert into alarm_time_rule(id, alarmRuleId, alarmTriggerThreshold, alarmTriggerThresholdTime) values(?, ?, 3, 600)", "t-agg-" + SFX, "agg-" + SFX);
        sql("insert into alarm_time_rule(id, alarmRuleId, alarmTriggerThreshold, alarmTriggerThresholdTime) values(?, ?, 5, 600)", "t-mon-" + SFX, "mon-" + SFX);
        // The heartbeat test expects the alarm to reach this account on both its rtx and weixin
        // ids.
        sql("insert into alarm_account(id, rtx, weixin) values(?, ?, ?)", "acc-" + SFX, "rtx-" + SFX, "wx-" + SFX);
        sql("insert into alarm_account_group(id, name) values(?, 'elog')", "grp-" + SFX);
        sql("insert into alarm_account_to_group(id, accountId, groupId) values(?, ?, ?)", "a2g-" + SFX, "acc-" + SFX, "grp-" + SFX);
        // falcon: template P (cpu.idle all#3 < 10) and its child C (all#3 < 60, priority 1), groups fg-p and
        // fg-c bound to them, host1 and host2 in fg-p, host3 in fg-c; C's child G has no strategies, group
        // fg-g is bound to it, host5 in fg-g
        sql("insert into biz_application(id, appName) values(?, ?)", "ba-falcon-" + SFX, FALCON);
        sql("insert into falcon_template(id, parentId) values(?, null)", "ft-p-" + SFX);
        sql("insert into falcon_template(id, parentId) values(?, ?)", "ft-c-" + SFX, "ft-p-" + SFX);
        sql("insert into falcon_template(id, parentId) values(?, ?)", "ft-g-" + SFX, "ft-c-" + SFX);
        sql("insert into falcon_group_to_template(id, groupId, tplId) values(?, ?, ?)", "fgt-g-" + SFX,
            "fg-g-" + SFX, "ft-g-" + SFX);
        // P's strategy fires when the value is below 10 (priority 0), and C's when it is below 60
        // (priority 1).
        for (String g : new String[] {"p", "c"}) {
            sql("insert into falcon_group_to_template(id, groupId, tplId) values(?, ?, ?)", "fgt-" + g + "-" + SFX,
                "fg-" + g + "-" + SFX, "ft-" + g + "-" + SFX);
            sql("insert into falcon_alarm_strategy(id, tplId, metrics, tags, func, op, rightValue, priority) "
                + "values(?, ?, 'cpu.idle', '', 'all#3', '<', ?, ?)", "fs-" + g + "-" + SFX, "ft-" + g + "-" + SFX,
                "p".equals(g) ? "10" : "60", "p".equals(g) ? 0 : 1);
        }
        String hostSql = "insert into falcon_group_to_host(id, endpoint, groupId) values(?, ?, ?)";
        sql(hostSql, "fgh-1-" + SFX, "host1-" + SFX, "fg-p-" + SFX);
        sql(hostSql, "fgh-2-" + SFX, "host2-" + SFX, "fg-p-" + SFX);
        sql(hostSql, "fgh-3-" + SFX, "host3-" + SFX, "fg-c-" + SFX);
        sql(hostSql, "fgh-5-" + SFX, "host5-" + SFX, "fg-g-" + SFX);

        // start returns a synchronized list that collects every POST the gateway receives;
        // postsAbout reads it.
        posts = AlarmGateway.start(8088);
        // An app counts as silent after 20 s instead of an hour.
        AlarmConstant.millisConvertModulu = 1000;
        AlarmConstant.compareModulus = 20;
        liveSender = Executors.newSingleThreadScheduledExecutor();
        // The 3 s heartbeats keep LIVE_APP far inside the 20 s limit. send wraps failures
        // unchecked, and an exception thrown from a fixed-rate task cancels its later runs.
        liveSender.scheduleAtFixedRate(() -> send(LIVE_APP, "heartbeat"), 0, 3, TimeUnit.SECONDS);

        Properties props = new Properties();
        props.put("bootstrap.servers", KAFKA);
        // A new group per run with earliest reset also reads results produced before the first
        // poll.
        props.put("group.id", "test-" + SFX);
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        results = new KafkaConsumer<>(props);
        results.subscribe(Collections.singletonList("Alarm_Result_Topic"));

        // main runs on a daemon thread so setup returns while the topology starts; checked
        // exceptions are rethrown unchecked for the Runnable.
        Thread topology = new Thread(() -> {
            try {
                ElogTopology.main(new String[] {"local"});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        topology.setDaemon(true);
        topology.start();
    }

    @AfterClass
    public static void stopTopology() throws Exception {
        // Stops the heartbeats and the consumer, kills the topology by its name, then deletes this
        // run's rows; the schema itself stays.
        liveSender.shutdownNow();
        results.close();
        LocalCluster cluster = LocalCluster.getInstance();
        cluster.killTopology("ElogTopology");
        cluster.shutdown();
        for (String table : new String[] {"biz_application", "alarm_rule", "alarm_time_rule", "alarm_account",
            "alarm_account_group", "alarm_account_to_group", "falcon_template", "falcon_group_to_template",
            "falcon_alarm_strategy", "falcon_group_to_host"}) {
            sql("delete from " + table + " where id like ?", "%" + SFX);
        }
        db.close();
    }

    @Test
    public void logAlarmsReachAlarmResultTopic() throws Exception {
        // Expected: only the error line alarms at once. all fine does not alarm, the header-less
        // line gets no alarm, and two timeouts stay under 3.
        send(APP, "2026-12-15 ERROR db down");
        send(APP, "all fine");
        send(null, "ERROR from an event without appName");
        send(APP, "call timeout 1");
        send(APP, "call timeout 2");

        // Waits up to 120 s for a first result, then 12 s more, and polls once for a second to
        // confirm nothing else came.
        List<JSONObject> alarms = awaitResults(APP, r -> r.size() >= 1, 120);
        Thread.sleep(12000); // two more merge ticks: two timeouts stay below the threshold of 3
        alarms = awaitResults(APP, r -> true, 1);
        assertEquals(1, alarms.size());
        // The first result belongs to the real-time rule, and the raw line is the source of its
        // first log.
        assertEquals("rt-" + SFX, alarms.get(0).getJSONObject("alarmRule").getString("id"));
        assertEquals("2026-12-15 ERROR db down", alarms.get(0).getJSONArray("elogMsgDecoratorList")
            .getJSONObject(0).getJSONObject("logMessage").getString("source"));

        // The third timeout reaches the threshold of 3 within 600.
        send(APP, "call timeout 3");
        awaitResults(APP, r -> r.size() >= 2, 60);
        Thread.sleep(12000);
        alarms = awaitResults(APP, r -> true, 1);
        assertEquals(2, alarms.size());
        // received keeps arrival order, so index 1 is the result that came after the real-time
        // one.
        JSONObject aggregated = alarms.get(1);
        assertEquals("agg-" + SFX, aggregated.getJSONObject("alarmRule").getString("id"));
        // The aggregated alarm carries all three timeout logs.
        assertEquals(3, aggregated.getJSONArray("elogMsgDecoratorList").size());
    }

    @Test
    public void falconMetricsAlarmByTheStrategiesOfTheirTemplates() throws Exception {
        // Three rounds give every endpoint three points, and each alarm is expected to carry all
        // three.
        for (int i = 0; i < 3; i++) {
            metric("host1-" + SFX, 5); // P's strategy: alarm
            metric("host2-" + SFX, 50); // P's strategy: none
            metric("host3-" + SFX, 50); // C's strategy, overriding P's: alarm
            metric("host4-" + SFX, 5); // in no group: dropped
            metric("host5-" + SFX, 50); // G's parent C's strategy: alarm
        }
        // Three alarms are expected: host1, host3 and host5. host2 is above P's limit and host4 is
        // in no group.
        awaitResults(FALCON, r -> r.size() >= 3, 120);
        Thread.sleep(12000); // two more merge ticks: the emptied windows do not alarm again
        List<JSONObject> alarms = awaitResults(FALCON, r -> true, 1);
        assertEquals(3, alarms.size());
        Set<String> endpointAndStrategy = new HashSet<>();
        for (JSONObject alarm : alarms) {
            JSONArray values = alarm.getJSONArray("elogMsgDecoratorList");
            assertEquals(3, values.size());
            // The endpoint of the first value plus the rule id, which is the strategy's id, pins
            // which strategy fired for which host.
            endpointAndStrategy.add(values.getJSONObject(0).getJSONObject("logMessage").getString("endpoint") + " "
                + alarm.getJSONObject("alarmRule").getString("id"));
        }
        assertEquals(new HashSet<>(Arrays.asList("host1-" + SFX + " fs-p-" + SFX, "host3-" + SFX + " fs-c-" + SFX,
            "host5-" + SFX + " fs-c-" + SFX)), endpointAndStrategy);
    }

    @Test
    public void timeWindowStatusListsTheAppsWindows() throws Exception {
        // Two logs stay below MON_APP's threshold of 5, so they are expected to remain in the
        // window for the status query.
        send(MON_APP, "slow query 1");
        send(MON_APP, "slow query 2");
        JSONObject window = null;
        // Polls every 2 s for up to 120 s until the app has exactly one window holding both logs.
        // An IOException only means the status server is not listening yet.
        for (long end = System.currentTimeMillis() + 120_000; window == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(2000);
            try {
                JSONArray status = JSON.parseArray(get("http://127.0.0.1:8999/timeWindowStatus?appName=" + MON_APP));
                if (status.size() == 1 && status.getJSONObject(0).getIntValue("logSize") == 2) {
                    window = status.getJSONObject(0);
                }
            } catch (java.io.IOException notYetListening) {
                // the monitor bolt is not up yet
            }
        }
        assertNotNull("no window of " + MON_APP + " with 2 logs", window);
        assertEquals("mon-" + SFX, window.getJSONObject("alarmRule").getString("id"));
        // Queried by alarm id, the status comes back as a single object, not an array.
        JSONObject byId = JSON.parseObject(get("http://127.0.0.1:8999/timeWindowStatus?alarmId=mon-" + SFX));
        assertEquals(MON_APP, byId.getJSONObject("alarmRule").getString("appName"));
    }

    @Test
    public void silentAppGetsHeartbeatAlarm() throws Exception {
        AlarmGateway.Post alarm = null;
        // Polls the gateway list every 2 s for up to 180 s for a post whose first content names
        // QUIET_APP.
        for (long end = System.currentTimeMillis() + 180_000; alarm == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(2000);
            alarm = postsAbout(QUIET_APP).stream().findFirst().orElse(null);
        }
        assertNotNull("no heartbeat alarm for " + QUIET_APP, alarm);
        assertEquals("/alarm/send", alarm.path);
        Set<String> channels = new HashSet<>();
        // The post holds two entries, data[0] and data[1], each with channel, to, title and
        // content; one is expected per channel.
        for (int i = 0; i < 2; i++) {
            String channel = alarm.fields.get("data[" + i + "][channel]");
            String to = alarm.fields.get("data[" + i + "][to]");
            channels.add(channel);
            assertEquals(AlarmConstant.title, alarm.fields.get("data[" + i + "][title]"));
            assertEquals(QUIET_APP + AlarmConstant.content, alarm.fields.get("data[" + i + "][content]"));
            // An rtx entry must address the account's rtx id, and the other entry its weixin id.
            assertTrue(channel + " to " + to, to.contains(("rtx".equals(channel) ? "rtx-" : "wx-") + SFX));
        }
        assertEquals(new HashSet<>(Arrays.asList("rtx", "weixin")), channels);
        // A point-in-time check: LIVE_APP has had no heartbeat alarm so far.
        assertTrue(postsAbout(LIVE_APP).isEmpty());
    }

    private static List<AlarmGateway.Post> postsAbout(String app) {
        // Iterating a synchronized list needs its lock held, because the gateway thread may add
        // posts meanwhile.
        synchronized (posts) {
            return posts.stream().filter(p -> (app + AlarmConstant.content).equals(p.fields.get("data[0][content]")))
                .collect(Collectors.toList());
        }
    }

    /** Polls Alarm_Result_Topic until this run's results of app satisfy done or seconds pass. */
    private static List<JSONObject> awaitResults(String app, Predicate<List<JSONObject>> done, int seconds) {
        // The do-while polls at least once, so a call with 1 second and an always-true predicate
        // drains whatever has arrived. On time-out it returns what it has and leaves the checking
        // to the caller.
        long end = System.currentTimeMillis() + seconds * 1000L;
        List<JSONObject> ofApp;
        do {
            for (ConsumerRecord<String, String> record : results.poll(Duration.ofMillis(500))) {
                JSONObject result = JSON.parseObject(record.value());
                // Keeps only results whose rule id carries this run's suffix, which drops
                // leftovers of earlier runs on the shared topic.
                if (result.getJSONObject("alarmRule").getString("id").endsWith(SFX)) {
                    received.add(result);
                }
            }
            // Filters on the rule's appName, so falcon results and APP's results never mix.
            ofApp = received.stream().filter(r -> app.equals(r.getJSONObject("alarmRule").getString("appName")))
                .collect(Collectors.toList());
        } while (!done.test(ofApp) && System.currentTimeMillis() < end);
        return ofApp;
    }

    /** Sends one falcon metric (cpu.idle, no tags) of endpoint as an event of app elog-falcon. */
    private static void metric(String endpoint, int value) {
        // timestamp is in epoch seconds, and every field, including the numbers, is sent as a JSON
        // string.
        send(FALCON, String.format("{\"endpoint\":\"%s\",\"metric\":\"cpu.idle\",\"tags\":\"\",\"timestamp\":\"%d\","
            + "\"value\":\"%d\"}", endpoint, System.currentTimeMillis() / 1000, value));
    }

    /** Sends one Flume event to the app's topic (APP's topic when app is null: no appName header). */
    private static void send(String app, String line) {
        try {
            // A null app still goes to APP's topic, but with no appName header. Checked exceptions
            // are wrapped so send can run inside the scheduled lambda.
            FlumeEventSender.send(KAFKA, app == null ? APP : app, app, line);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(String url) throws java.io.IOException {
        // Reads the whole body as UTF-8. The IOException is passed on so the status poll can treat
        // a server that is not yet listening as a retry.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void sql(String sql, Object... args) throws Exception {
        // Binds each argument in order to the 1-based placeholders, then runs the statement as an
        // update.
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            statement.executeUpdate();
        }
    }
}
