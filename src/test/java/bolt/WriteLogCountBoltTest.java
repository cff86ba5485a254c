package bolt;

import static org.junit.Assert.assertEquals;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmevel.elog.common.config.GlobalConstants;
import com.garmevel.elog.common.entity.RrdRecord;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Test;

/**
 * J21: an RrdRecord goes through WriteLogCountBolt and KafkaProducerBolt to Metrics_Count_Topic.
 */
public class WriteLogCountBoltTest {

    private static final String METRIC = "count.demo." + System.nanoTime();

    public static class OneRecordSpout extends BaseRichSpout {
        private SpoutOutputCollector collector;
        private boolean sent;

        @Override
        public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
            this.collector = collector;
        }

        @Override
        public void nextTuple() {
            if (!sent) {
                sent = true;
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
        builder.setBolt("KafkaProducerBolt", new KafkaProducerBolt(producerProps)).shuffleGrouping("WriteLogCountBolt");

        Properties consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", "127.0.0.1:9092");
        consumerProps.put("group.id", "test-" + METRIC);
        consumerProps.put("auto.offset.reset", "earliest");
        consumerProps.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        consumerProps.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        LocalCluster cluster = new LocalCluster();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProps)) {
            consumer.subscribe(Collections.singletonList(GlobalConstants.Metrics_Count_Topic));
            cluster.submitTopology("metrics-count", new Config(), builder.createTopology());
            JSONObject found = null;
            for (long end = System.currentTimeMillis() + 90_000; found == null && System.currentTimeMillis() < end; ) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    JSONObject json = JSON.parseObject(record.value());
                    if (METRIC.equals(json.getString("metricsName"))) {
                        found = json;
                    }
                }
            }
            assertEquals(42.0, found.getDoubleValue("value"), 0.0);
            assertEquals(1765700000L, found.getLongValue("timeStamp"));
        } finally {
            cluster.killTopology("metrics-count");
            cluster.shutdown();
        }
    }
}
