/*
 * Setup writes two log formats and three apps' collect configs, queues six events on the apps'
 * topics, and then starts the topology. The single test polls each app's alias until its logs
 * appear. It checks the parsed fields, the raw fallback for unparsed lines, and the index, aliases
 * and mapping. Teardown stops the cluster and deletes this run's rows and indices by their shared
 * suffix.
 */
package topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backtype.storm.LocalCluster;

import com.garmevel.elog.esearch.util.ElogSearchUtil;

import constant.JStormConstant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.search.SearchHit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FlumeEventSender;

/**
 * Runs `ElogLogStoreTopology local` against the broker of stubs/kafka.sh, MariaDB and the node of
 * stubs/elasticsearch.sh: events from Kafka end up in Elasticsearch, structured by the
 * app's log format from the database.
 */
public class ElogLogStoreTopologyTest {

    /**
     * Base-36 milliseconds, appended to every id and app name so this run's rows, topics and
     * indices differ from earlier runs and can be removed by suffix.
     */
    private static final String SFX = Long.toString(System.currentTimeMillis(), 36);
    private static final String REGEX_APP = "regex-" + SFX;
    private static final String JSON_APP = "json-" + SFX;
    private static final String PLAIN_APP = "plain-" + SFX;

    private static Connection db;
    private static final Client client = ElogSearchUtil.getClient();

    @BeforeClass
    public static void startTopology() throws Exception {
        db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/elog", "root", "");
        // Regex format: by sortNum, the three groups become time, level and msg. time is parsed
        // with the given pattern in zone +08:00, and time is the format's time field.
        sql("insert into log_format(id, regularExp, logMode, timeFormat, timeZone, timeField) values(?, ?, 'REGEX', "
            + "'yyyy-MM-dd HH:mm:ss', '+08:00', 'time')", "lf-r-" + SFX, "(\\S+ \\S+) (\\w+) (.*)");
        field("r-0", "lf-r-" + SFX, 0, "time", "date");
        field("r-1", "lf-r-" + SFX, 1, "level", "keyword");
        field("r-2", "lf-r-" + SFX, 2, "msg", "default");
        sql("insert into log_format(id, logMode, timeField) values(?, 'JSON', 'time')", "lf-j-" + SFX);
        field("j-0", "lf-j-" + SFX, 0, "user", "keyword");
        field("j-1", "lf-j-" + SFX, 1, "cost", "long");
        // Each app's topic is its own name. The plain app's collect config has a null format id,
        // so its lines are expected to be stored raw.
        for (String[] app : new String[][] {{REGEX_APP, "lf-r-"}, {JSON_APP, "lf-j-"}, {PLAIN_APP, null}}) {
            sql("insert into biz_application(id, appName) values(?, ?)", "ba-" + app[0], app[0]);
            sql("insert into log_collect_config(id, appName, topic, logFormatId, available) values(?, ?, ?, ?, 1)",
                "lc-" + app[0], app[0], app[0], app[1] == null ? null : app[1] + SFX);
        }

        // Sent before the topology starts, so it must pick up records already on the topics.
        // Expected stored counts: regex 2 (the header-less third line is not stored), json 2,
        // plain 1.
        send(REGEX_APP, REGEX_APP, "2026-12-15 10:00:00 ERROR db down");
        send(REGEX_APP, REGEX_APP, "unmatched-line");
        send(REGEX_APP, null, "2026-12-15 10:00:00 INFO from an event without appName");
        send(JSON_APP, JSON_APP, "{\"user\":\"ann\",\"cost\":12,\"extra\":\"x\"}");
        send(JSON_APP, JSON_APP, "not json");
        send(PLAIN_APP, PLAIN_APP, "a plain line");

        // main runs on a daemon thread so class setup returns while the topology starts, and the
        // JVM can exit without it. Checked exceptions are rethrown unchecked because a Runnable
        // cannot throw them.
        Thread topology = new Thread(() -> {
            try {
                ElogLogStoreTopology.main(new String[] {"local"});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        topology.setDaemon(true);
        topology.start();
    }

    @AfterClass
    public static void stopTopology() throws Exception {
        LocalCluster cluster = LocalCluster.getInstance();
        cluster.killTopology(JStormConstant.Topology.elog_logStore_topology);
        cluster.shutdown();
        // Every inserted id ends with SFX, so the like pattern deletes only this run's rows. The
        // index pattern likewise matches only the daily indices of this run's apps.
        for (String table : new String[] {"biz_application", "log_collect_config", "log_format", "log_format_field"}) {
            sql("delete from " + table + " where id like ?", "%" + SFX);
        }
        db.close();
        client.admin().indices().prepareDelete("elog_*-" + SFX + "-*").get();
    }

    @Test
    public void logsAreStoredByTheirAppsLogFormat() throws Exception {
        List<Map<String, Object>> regexLogs = awaitLogs(REGEX_APP, 2);
        Map<String, Object> matched = find(regexLogs, "level", "ERROR");
        // 10:00 at +08:00 is stored as 02:00, the same instant in UTC.
        assertEquals("2026-12-15 02:00:00", matched.get("time"));
        assertEquals("db down", matched.get("msg"));
        // A parsed line carries no _log; only lines that were not parsed keep the raw text there.
        assertNull(matched.get("_log"));
        assertEquals("127.0.0.1", matched.get("_ip"));
        Map<String, Object> unmatched = find(regexLogs, "_log", "unmatched-line");
        // A line the regex does not match is kept raw in _log, and its time falls back to the
        // collect time.
        assertEquals(unmatched.get("_collectTime"), unmatched.get("time"));

        List<Map<String, Object>> jsonLogs = awaitLogs(JSON_APP, 2);
        Map<String, Object> json = find(jsonLogs, "user", "ann");
        // cost is typed long, so it comes back as the number 12. extra has no format field and is
        // dropped.
        assertEquals(12, json.get("cost"));
        assertFalse(json.containsKey("extra"));
        Map<String, Object> notJson = find(jsonLogs, "_log", "not json");
        assertEquals(notJson.get("_collectTime"), notJson.get("time"));

        // With no log format, the whole line is kept in _log.
        assertEquals("a plain line", awaitLogs(PLAIN_APP, 1).get(0).get("_log"));

        // the daily index behind the app's read and write aliases; times are dates
        String index = "elog_" + REGEX_APP + "-" + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE)
            + "-000001";
        // Getting the index by the app's alias resolves to the concrete index. Its name is built
        // from the app, today's UTC date in yyyyMMdd form and the 000001 suffix.
        GetIndexResponse response = client.admin().indices().prepareGetIndex().setIndices(REGEX_APP).get();
        assertEquals(index, response.getIndices()[0]);
        assertEquals(List.of(REGEX_APP, "write_" + REGEX_APP),
            response.getAliases().get(index).stream().map(AliasMetaData::alias).sorted().collect(Collectors.toList()));
        // The mapping type is elog, and both the collect time and the format's time field must be
        // mapped as date.
        Map<String, Object> properties = (Map<String, Object>) response.getMappings().get(index).get("elog")
            .sourceAsMap().get("properties");
        assertEquals("date", ((Map<String, Object>) properties.get("_collectTime")).get("type"));
        assertEquals("date", ((Map<String, Object>) properties.get("time")).get("type"));
    }

    /** Waits until the app's alias holds count logs, and a second longer for the dropped one. */
    static List<Map<String, Object>> awaitLogs(String app, int count) throws InterruptedException {
        List<Map<String, Object>> logs = List.of();
        // Tries every 2 s for up to 180 s. A failed refresh or search, for example while the index
        // does not exist yet, skips to the next try; the for-update still sleeps first.
        for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
            try {
                client.admin().indices().prepareRefresh(app).get();
                logs = Arrays.stream(client.prepareSearch(app).get().getHits().getHits())
                    .map(SearchHit::getSource).collect(Collectors.toList());
            } catch (Exception notYetCreated) {
                continue;
            }
            if (logs.size() >= count) {
                // Once count logs are seen, it waits 3 s, refreshes again and requires the total
                // to be exactly count. A late extra log, such as the header-less event, would fail
                // here.
                Thread.sleep(3000);
                client.admin().indices().prepareRefresh(app).get();
                assertEquals(count, client.prepareSearch(app).get().getHits().getTotalHits());
                return logs;
            }
        }
        throw new AssertionError(app + " has " + logs.size() + " of " + count + " logs");
    }

    /**
     * Returns the first log whose key equals value. value must not be null, and the assertion
     * fails the test if no log matches.
     */
    private static Map<String, Object> find(List<Map<String, Object>> logs, String key, Object value) {
        Map<String, Object> log = logs.stream().filter(l -> value.equals(l.get(key))).findFirst().orElse(null);
        assertTrue(key + "=" + value + " not in " + logs, log != null);
        return log;
    }

    private static void field(String id, String formatId, int sortNum, String key, String type) throws Exception {
        sql("insert into log_format_field(id, logFormatId, sortNum, fieldKey, fieldType) values(?, ?, ?, ?, ?)",
            id + "-" + SFX, formatId, sortNum, key, type);
    }

    private static void send(String topic, String app, String line) throws Exception {
        FlumeEventSender.send("127.0.0.1:9092", topic, app, line);
    }

    /**
     * Binds each argument in order to the 1-based placeholders, then runs the statement as an
     * update.
     */
    private static void sql(String sql, Object... args) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            statement.executeUpdate();
        }
    }
}
