/*
 * Builds a Storm topology that reads Avro-encoded messages from Kafka, runs them through log-alarm
 * and Falcon-alarm filter and merge bolts, and writes alarm results back to Kafka. main must run
 * the init steps first: loadConfig fills ConfigReader, which the Kafka property builders read, and
 * setBuilder passes the shared consumerProps and producerProps into the spout and producer bolt.
 * The shared static Config collects JSON copies of ConfigReader and GlobalVariable, then is
 * submitted with the topology either to an in-process LocalCluster or to the cluster.
 */
package topology;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.AlreadyAliveException;
import backtype.storm.generated.InvalidTopologyException;
import backtype.storm.generated.TopologyAssignException;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.tuple.Fields;

import bolt.AlarmMsgBolt;
import bolt.AvroDeserializerBolt;
import bolt.KafkaProducerBolt;
import bolt.TimeWindowMonitorBolt;
import bolt.WriteAlarmResultBolt;
import bolt.falconalarm.FalconFilterBolt;
import bolt.falconalarm.FalconMergeMsgBolt;
import bolt.logalarm.LogMsgFilterBolt;
import bolt.logalarm.MergeMsgBolt;

import com.alibaba.fastjson.JSON;
import com.garmevel.elog.common.config.ConfigReader;

import domain.dto.GlobalVariable;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spout.KafkaSpout;

public class ElogTopology {
    
    private static final Logger log = LoggerFactory.getLogger(ElogTopology.class);
    
    private static final String TopologyName = ElogTopology.class.getSimpleName();
    
    /**
     * One Config shared by every step; each init step adds entries before it is submitted with the
     * topology.
     */
    private static Config config = new Config();
    
    private static Properties consumerProps;
    
    private static Properties producerProps;
    
    private static GlobalVariable globalVariable;
    
    /**
     * Order matters: the Kafka properties read ConfigReader, so loadConfig must run before
     * initKafkaConsumerProps and initKafkaProducerProps.
     */
    public static void main(String[] args)
        throws AlreadyAliveException, InvalidTopologyException, TopologyAssignException, InterruptedException {
        
        loadConfig();
        initGlobalVar();
        initKafkaConsumerProps();
        initKafkaProducerProps();
        
        // With zero ackers Storm does not track tuples, so failed tuples are not replayed.
        config.setNumAckers(0);
        if (args != null && args.length > 0 && args[0].equals("local")) {
            // 如果第一个参数为"local"则本地测试执行
            log.info("Run as LocalTopology");
            setLocalTopology();
        } else {
            log.info("Run as RemoteTopology");
            setRemoteTopology();
        }
        
    }
    
    private static void initGlobalVar() {
        globalVariable = new GlobalVariable();
        // Stored as a JSON string under the key GlobalVariable.
        config.put(GlobalVariable.class.getSimpleName(), JSON.toJSONString(globalVariable));
    }
    
    private static void loadConfig() {
        InputStream resourceAsStream = Thread.currentThread()
            .getContextClassLoader()
            .getResourceAsStream("config.properties");
        ConfigReader.instance.loadConfig(resourceAsStream);
        // Stored as a JSON string under the key ConfigReader after the properties file is loaded.
        config.put(ConfigReader.class.getSimpleName(), JSON.toJSONString(ConfigReader.instance));
        log.info("loaded config.properties --- [{}]", ConfigReader.instance.toString());
    }
    
    private static void setRemoteTopology()
        throws AlreadyAliveException, InvalidTopologyException, TopologyAssignException {
        TopologyBuilder builder = new TopologyBuilder();
        setBuilder(builder, config);
        
        config.put("storm.cluster.mode", "distributed");
        // The remote run uses two worker processes in distributed mode.
        config.setNumWorkers(2);
        StormSubmitter.submitTopology(TopologyName, config, builder.createTopology());
    }
    
    private static void setLocalTopology() throws InterruptedException {
        TopologyBuilder builder = new TopologyBuilder();
        setBuilder(builder, config);
        
        LocalCluster cluster = new LocalCluster();
        cluster.submitTopology(TopologyName, config, builder.createTopology());
        System.out.println("jstorm started .....");
        // Keeps the local cluster running for 10,000,000 ms, about 2.8 hours, before killing the
        // topology and shutting down.
        Thread.sleep(10000000L);
        cluster.killTopology(TopologyName);
        cluster.shutdown();
    }
    
    private static void initKafkaConsumerProps() {
        String kafkaUrl = ConfigReader.instance.getStringValue("kafka.kafka_url");
        // The group id defaults to jstorm-1 and is trimmed; the broker URL is used as read.
        String consumerGroupId = ConfigReader.instance.getStringValue("kafka.groupId", "jstorm-1").trim();
        
        consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", kafkaUrl);
        consumerProps.put("group.id", consumerGroupId);
        // Offsets are committed every 1000 ms, and a group with no committed offset starts from
        // the earliest message.
        consumerProps.put("enable.auto.commit", "true");
        consumerProps.put("auto.commit.interval.ms", "1000");
        consumerProps.put("session.timeout.ms", "30000");
        consumerProps.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        // Values arrive as raw byte arrays and are decoded later by AvroDeserializerBolt.
        consumerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        consumerProps.put("auto.offset.reset", "earliest");
    }
    
    private static void initKafkaProducerProps() {
        String kafkaUrl = ConfigReader.instance.getStringValue("kafka.kafka_url");
        
        producerProps = new Properties();
        producerProps.put("bootstrap.servers", kafkaUrl);
        // Every send waits for all in-sync replicas but is not retried; batches are up to 16384
        // bytes, sends wait at most 1 ms to batch, and buffering is capped at 33554432 bytes (32
        // MiB).
        producerProps.put("acks", "all");
        producerProps.put("retries", 0);
        producerProps.put("batch.size", 16384);
        producerProps.put("linger.ms", 1);
        producerProps.put("buffer.memory", 33554432);
        producerProps.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerProps.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    }
    
    /**
     * 流程：数据从kafka读取，转换后，交给filter bolt 过滤，然后进行规则处理，最后merge告警信息后，写入kafka
     */
    private static void setBuilder(TopologyBuilder builder, Map conf) {
        // Field groupings pin related tuples to one task: each appName goes to one of 8
        // LogMsgFilterBolt tasks, each ruleId to one of 10 MergeBolt tasks, and each key to one
        // FalconMergeMsgBolt task. FalconFilterBolt reads only the FalconFilterBoltStream stream
        // and TimeWindowMonitorBolt only TimeWindowMonitorStream, while AlarmMsgBolt takes the
        // deserializer's default stream.
        builder.setSpout("KafkaSpout", new KafkaSpout(consumerProps), 2);
        
        // Bolt: AvroDeserializer
        builder.setBolt("AvroDeserializerBolt", new AvroDeserializerBolt(), 2)
            .shuffleGrouping("KafkaSpout");
        
        // Bolt: LogFilter
        builder.setBolt("LogMsgFilterBolt", new LogMsgFilterBolt(), 8)
            .fieldsGrouping("AvroDeserializerBolt", new Fields("appName"));
        
        // Bolt : FalconFilter
        builder
            .setBolt("FalconFilterBolt", new FalconFilterBolt(), 2)
            .shuffleGrouping("AvroDeserializerBolt", "FalconFilterBoltStream");
        
        // Bolt : FalconMerge
        builder.setBolt("FalconMergeMsgBolt", new FalconMergeMsgBolt(), 2)
            .fieldsGrouping("FalconFilterBolt", new Fields("key"));
        
        // Bolt : Merge
        builder.setBolt("MergeBolt", new MergeMsgBolt(), 10)
            .fieldsGrouping("LogMsgFilterBolt", new Fields("ruleId"));
        
        // Bolt : WriteAlarmResult
        builder
            .setBolt("WriteAlarmResultBolt", new WriteAlarmResultBolt(), 2)
            .shuffleGrouping("MergeBolt")
            .shuffleGrouping("FalconMergeMsgBolt");
        
        // Bolt: KafkaProducer
        builder
            .setBolt("KafkaProducerBolt", new KafkaProducerBolt(producerProps), 2)
            .shuffleGrouping("WriteAlarmResultBolt");
        
        // Bolt: AlarmMsg, one task that tracks every app
        builder.setBolt("AlarmMsgBolt", new AlarmMsgBolt(), 1)
            .shuffleGrouping("AvroDeserializerBolt");
        
        // Bolt: TimeWindowMonitor, one task as it binds port 8999
        builder.setBolt("TimeWindowMonitorBolt", new TimeWindowMonitorBolt(), 1)
            .shuffleGrouping("MergeBolt", "TimeWindowMonitorStream");
    }
}
