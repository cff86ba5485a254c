/*
 * Feeds three structured logs for a fresh app name into LogAutoBatchIndexBolt, built from the bulk
 * settings in config.properties. It then polls Elasticsearch once a second, for up to 60 seconds,
 * until a sorted search returns all three. The app's indices are deleted after each test.
 */
package bolt.logstore;

import static org.junit.Assert.assertEquals;

import backtype.storm.tuple.Tuple;

import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.After;
import org.junit.Test;

import topology.ElogLogStoreTopology;

/**
 * The bulk-processor index bolt stores the structured logs it gets in the app's write index, on
 * the node of stubs/elasticsearch.sh, flushing them after bulk.flushIntervalSeconds.
 */
public class LogAutoBatchIndexBoltTest {

    /**
     * The current milliseconds in base 36 give a short suffix that differs per run and uses only
     * lowercase letters and digits, as Elasticsearch index names require.
     */
    private static final String APP = "auto-" + Long.toString(System.currentTimeMillis(), 36);
    private final Client client = ElogSearchUtil.getClient();

    @After
    public void deleteIndex() {
        // The wildcard removes every index whose name starts with elog_ plus the app and a hyphen.
        // It runs even after a failed test.
        client.admin().indices().prepareDelete("elog_" + APP + "-*").get();
    }

    @Test
    public void indexesLogsThroughTheBulkProcessor() throws Exception {
        ConfigReader.instance.loadConfig(getClass().getClassLoader().getResourceAsStream("config.properties"));
        LogAutoBatchIndexBolt bolt = new LogAutoBatchIndexBolt(ElogLogStoreTopology.bulkIndexConfig(ConfigReader.instance));
        bolt.prepare(new HashMap<>(), null, null);
        for (int i = 0; i < 3; i++) {
            Map<String, Object> log = new HashMap<>();
            log.put("_es_index", APP);
            log.put("_sortedId", APP + i);
            // The times differ only in the last digit, 0 to 2, which gives the ascending order
            // checked later; a single digit works only while i stays below 10.
            log.put("_collectTime", "2026-12-15 02:00:0" + i);
            log.put("_log", "line " + i);
            bolt.execute(tuple(log));
        }

        SearchHit[] hits = new SearchHit[0];
        // hits starts empty so the loop runs at least once; it stops at three hits or after 60
        // seconds.
        for (long end = System.currentTimeMillis() + 60_000; hits.length < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(1000);
            try {
                // The refresh makes just-indexed documents searchable now instead of after the
                // index's refresh interval.
                client.admin().indices().prepareRefresh(APP).get();
                hits = client.prepareSearch(APP).addSort("_collectTime", SortOrder.ASC)
                    .get().getHits().getHits();
            } catch (Exception notYetCreated) {
                // the first bulk creates the index
            }
        }
        assertEquals(3, hits.length);
        // Sorted ascending by _collectTime, the third hit is the log with i = 2, and its document
        // id must equal the _sortedId it was given.
        assertEquals(APP + "2", hits[2].getId());
        assertEquals("line 2", hits[2].getSource().get("_log"));
    }

    private static Tuple tuple(Map<String, Object> log) {
        // Only a call whose first argument is "singleMapLog" gets the map; every other Tuple call
        // returns null.
        return (Tuple) Proxy.newProxyInstance(Tuple.class.getClassLoader(), new Class[] {Tuple.class},
            (proxy, method, args) -> "singleMapLog".equals(args[0]) ? log : null);
    }
}
