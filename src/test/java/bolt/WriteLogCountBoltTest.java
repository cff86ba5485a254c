package bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmevel.elog.common.config.GlobalConstants;
import com.garmevel.elog.common.entity.RrdRecord;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * An RrdRecord goes through WriteLogCountBolt and KafkaProducerBolt to Metrics_Count_Topic; a
 * failed send is logged as an error with its exception.
 */
public class WriteLogCountBoltTest {

    /**
     * nanoTime makes the metric name differ on each run, so records left in the topic by earlier
     * runs are skipped when searching.
     */
    private static final String METRIC = "count.demo." + System.nanoTime();

    /**
     * Static, so it does not capture the test instance when Storm serializes the spout.
     */
    public static class OneRecordSpout extends BaseRichSpout {
        private SpoutOutputCollector collector;
        /**
         * Set after the first emit, so later nextTuple calls do nothing and each spout task emits
         * exactly one record.
         */
        private boolean sent;

        @Override
        public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
            this.collector = collector;
        }

        @Override
        public void nextTuple() {
            if (!sent) {
                sent = true;
                // 42.0 and 1765700000 are the exact values asserted later on the topic's JSON.
                collector.emit(new Values(new RrdRecord(METRIC, 1765700000L, 42.0)));
            }
        }

        @Override
        public void declareOutputFields(OutputFieldsDeclarer declarer) {
            declarer.declare(new Fields("rrdRecord"));
        }
    }

    @Test
    public void rrdRecordReachesMetricsCountTopic() throws Exception {
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", "127.0.0.1:9092");
        producerProps.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerProps.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        TopologyBuilder builder = new TopologyBuilder();
        builder.setSpout("metrics", new OneRecordSpout());
        builder.setBolt("WriteLogCountBolt", new WriteLogCountBolt()).shuffleGrouping("metrics");
        // Each bolt subscribes to the previous component, so the record travels spout, then
        // WriteLogCountBolt, then KafkaProducerBolt.
        builder.setBolt("KafkaProducerBolt", new KafkaProducerBolt(producerProps)).shuffleGrouping("WriteLogCountBolt");

        Properties consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", "127.0.0.1:9092");
        // A new group id with earliest offsets reads the topic from its start, so a record
        // produced before the partitions are assigned is still found.
        consumerProps.put("group.id", "test-" + METRIC);
        consumerProps.put("auto.offset.reset", "earliest");
        consumerProps.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        consumerProps.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        LocalCluster cluster = new LocalCluster();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProps)) {
            consumer.subscribe(Collections.singletonList(GlobalConstants.Metrics_Count_Topic));
            cluster.submitTopology("metrics-count", new Config(), builder.createTopology());
            JSONObject found = null;
            // Polls in one-second steps until the metric is found or 90 seconds pass; if it never
            // arrives, found is still null when the asserts run, and the test fails there.
            for (long end = System.currentTimeMillis() + 90_000; found == null && System.currentTimeMillis() < end; ) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    JSONObject json = JSON.parseObject(record.value());
                    // Records of other metrics on the shared topic are skipped by comparing
                    // metricsName.
                    if (METRIC.equals(json.getString("metricsName"))) {
                        found = json;
                    }
                }
            }
            // A delta of 0.0 requires exactly the double the spout emitted.
            assertEquals(42.0, found.getDoubleValue("value"), 0.0);
            assertEquals(1765700000L, found.getLongValue("timeStamp"));
        } finally {
            // Runs even when an assert fails, so the LocalCluster threads do not outlive the test.
            cluster.killTopology("metrics-count");
            cluster.shutdown();
        }
    }

    @Test
    public void failedSendIsLoggedAsError() {
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", "127.0.0.1:9092");
        // A 1024-byte request limit against the 2048-byte value below makes the producer refuse
        // the send with RecordTooLargeException.
        producerProps.put("max.request.size", 1024);
        producerProps.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerProps.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        KafkaProducerBolt bolt = new KafkaProducerBolt(producerProps);
        bolt.prepare(new HashMap(), null, null);
        // The appender is attached to the bolt's logback logger after prepare, so it captures what
        // execute and cleanup log.
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        ((Logger) LoggerFactory.getLogger(KafkaProducerBolt.class)).addAppender(events);
        // The proxy answers getStringByField with the topic name and every other Tuple method with
        // a new 2048-byte array.
        bolt.execute((Tuple) Proxy.newProxyInstance(Tuple.class.getClassLoader(), new Class[] {Tuple.class},
            (proxy, method, args) -> method.getName().equals("getStringByField") ? "Metrics_Count_Topic" : new byte[2048]));
        bolt.cleanup();
        // Only ERROR events are checked, and the event must carry the RecordTooLargeException
        // itself, not just mention it in the message text.
        assertTrue(events.list.stream().anyMatch(e -> e.getLevel() == Level.ERROR
            && RecordTooLargeException.class.getName().equals(e.getThrowableProxy().getClassName())));
    }
}
