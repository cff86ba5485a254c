/*
 * Builds and launches the log-store Storm topology. main loads config.properties into the shared
 * ConfigReader and derives an ElogConfig from it. It then copies the reader as JSON into the Storm
 * config for the spout and makes sure the default index template exists. Last, it wires one spout
 * and two bolts into a single chain. The static helpers map property keys, with defaults, onto the
 * config beans used by the spout and the bolts.
 */
package topology;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.topology.TopologyBuilder;

import bolt.logstore.LogBatchIndexBolt;
import bolt.logstore.LogStructuredBolt;

import com.alibaba.fastjson.JSON;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.esearch.service.ElogIndexTemplateService;

import config.BulkIndexConfig;
import config.ElogConfig;

import constant.JStormConstant;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spout.KafkaSpout;

/**
 * Entry point of the log-store topology: logs from Kafka are structured by their app's log format
 * (LogStructuredBolt) and indexed in Elasticsearch (LogBatchIndexBolt). With the argument "local"
 * it runs in a LocalCluster, otherwise it is submitted to the cluster.
 */
public class ElogLogStoreTopology {

    private static final Logger log = LoggerFactory.getLogger(ElogLogStoreTopology.class);

    private static final String TopologyName = JStormConstant.Topology.elog_logStore_topology;

    public static void main(String[] args) throws Exception {
        // The file is read through the context class loader, so it must be on the classpath of the
        // topology jar; getResourceAsStream returns null when it is absent.
        ConfigReader.instance.loadConfig(Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("config.properties"));
        ElogConfig elogConfig = elogConfig(ConfigReader.instance);

        Config config = new Config();
        // KafkaSpout reads the database settings from the topology config.
        config.put(ConfigReader.class.getSimpleName(), JSON.toJSONString(ConfigReader.instance));
        // With zero ackers no tuple tree is tracked, which fits the spout emitting without message
        // ids; failed tuples are not replayed.
        config.setNumAckers(0);

        // Without the default template, _collectTime and the time fields would be mapped as text.
        new ElogIndexTemplateService().createDefaultIndexTemplate();

        TopologyBuilder builder = new TopologyBuilder();
        // The spout's output field is logByte. Shuffle grouping spreads tuples over the tasks of
        // the next stage, though each stage here runs as a single task.
        builder.setSpout(JStormConstant.Spout.kafka_Spout, new KafkaSpout(consumerProps(elogConfig), "logByte"), 1);
        builder.setBolt(JStormConstant.Bolt.log_structured_bolt, new LogStructuredBolt(elogConfig), 1)
                .shuffleGrouping(JStormConstant.Spout.kafka_Spout);
        builder.setBolt(JStormConstant.Bolt.log_batch_index_bolt, new LogBatchIndexBolt(elogConfig), 1)
                .shuffleGrouping(JStormConstant.Bolt.log_structured_bolt);

        // No argument, or any first argument other than exactly "local", submits the topology to
        // the cluster.
        if (args != null && args.length > 0 && args[0].equals("local")) {
            log.info("Run as LocalTopology");
            LocalCluster cluster = new LocalCluster();
            cluster.submitTopology(TopologyName, config, builder.createTopology());
            // The local run lasts 10,000,000 ms, about 2.8 hours, before the topology is killed
            // and the cluster is shut down.
            Thread.sleep(10000000L);
            cluster.killTopology(TopologyName);
            cluster.shutdown();
        } else {
            log.info("Run as RemoteTopology");
            // The worker count is set only for the cluster run; the local run keeps LocalCluster's
            // defaults.
            config.setNumWorkers(2);
            StormSubmitter.submitTopology(TopologyName, config, builder.createTopology());
        }
    }

    public static ElogConfig elogConfig(ConfigReader reader) {
        ElogConfig elogConfig = new ElogConfig();
        elogConfig.setZookeeper_url(reader.getStringValue("zookeeper.url"));
        elogConfig.setKafka_url(reader.getStringValue("kafka.kafka_url"));
        elogConfig.setKafka_logStoreGroupId(reader.getStringValue("kafka.logStoreGroupId"));
        elogConfig.setDb_driverUrl(reader.getStringValue("db.driverUrl"));
        elogConfig.setDb_username(reader.getStringValue("db.username"));
        elogConfig.setDb_password(reader.getStringValue("db.password"));
        // The flag is read as text and parsed with Boolean.parseBoolean, so any value other than
        // true (case ignored) turns auto commit off; an absent key means true.
        elogConfig.setCommit_auto(Boolean.parseBoolean(reader.getStringValue("kafka.commit_auto", "true")));
        // Absent keys fall back to a commit interval of 1000 ms, an emit frequency of 2000 ms and
        // batches of 500 logs.
        elogConfig.setCommit_interval_ms(reader.getLongValue("kafka.commit_interval_ms", 1000L));
        elogConfig.setEmitFrequencyImMs(reader.getLongValue("logStore.emitFrequencyInMs", 2000L));
        elogConfig.setIndexBatchSize(reader.getIntValue("logStore.indexBatchSize", 500));
        return elogConfig;
    }

    /**
     * The settings of LogAutoBatchIndexBolt, the bulk-processor index bolt.
     */
    public static BulkIndexConfig bulkIndexConfig(ConfigReader reader) {
        // Absent keys fall back to 1000 actions, a 5-second flush interval, 5 MB per bulk and 1
        // concurrent request.
        BulkIndexConfig bulkIndexConfig = new BulkIndexConfig();
        bulkIndexConfig.setBulkActions(reader.getIntValue("bulk.bulkActions", 1000));
        bulkIndexConfig.setFlushIntervalSeconds(reader.getIntValue("bulk.flushIntervalSeconds", 5));
        bulkIndexConfig.setBulkSizeMB(reader.getIntValue("bulk.bulkSizeMB", 5));
        bulkIndexConfig.setConcurrentRequests(reader.getIntValue("bulk.concurrentRequests", 1));
        return bulkIndexConfig;
    }

    /**
     * Builds the Kafka consumer settings for KafkaSpout from the ElogConfig, passing numbers and
     * flags as strings.
     */
    private static Properties consumerProps(ElogConfig elogConfig) {
        Properties consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", elogConfig.getKafka_url());
        consumerProps.put("group.id", elogConfig.getKafka_logStoreGroupId());
        consumerProps.put("enable.auto.commit", String.valueOf(elogConfig.isCommit_auto()));
        consumerProps.put("auto.commit.interval.ms", String.valueOf(elogConfig.getCommit_interval_ms()));
        consumerProps.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        // Values stay raw bytes so the spout can emit them unchanged; keys are read as strings but
        // never used.
        consumerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        // earliest applies only when the group has no committed offset, so a new group id starts
        // from the oldest retained records instead of only new ones.
        consumerProps.put("auto.offset.reset", "earliest");
        return consumerProps;
    }
}
