/*
 * Storm spout that pulls byte[] record values from Kafka and emits each one as a one-field tuple
 * with no message id. The topic set comes from a SyncDataManager, which open builds from a
 * ConfigReader stored as JSON in the topology config. nextTuple reloads the set when the timer
 * expires and resubscribes only when the set changed. The consumer properties and the output field
 * name are serialized with the spout, while the collector, consumer, manager and timer are
 * transient and created in open on the worker.
 */
package spout;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import com.alibaba.fastjson.JSON;
import com.garmevel.elog.common.config.ConfigReader;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spout.base.Timer;
import sync.SyncDataManager;

/**
 * Reads the log topics (SyncDataManager.syncTopic(), checked again every minute) and emits each
 * record value, a byte[], as one field.
 */
public class KafkaSpout extends BaseRichSpout {

    private static final Logger log = LoggerFactory.getLogger(KafkaSpout.class);

    /**
     * Travels with the serialized spout; the consumer is built from these only in open.
     */
    private final Properties consumerProps;
    private final String outputField;

    /**
     * These transient fields stay null until open runs on the worker.
     */
    private transient SpoutOutputCollector collector;
    private transient KafkaConsumer<String, byte[]> consumer;
    private transient SyncDataManager syncDataManager;
    /**
     * Null until the first sync, and compared by equals with each new sync result so that the same
     * set is not subscribed twice.
     */
    private transient Set<String> topics;
    private transient Timer topicTimer;

    /**
     * Emits the field "message".
     */
    public KafkaSpout(Properties consumerProps) {
        this(consumerProps, "message");
    }

    public KafkaSpout(Properties consumerProps, String outputField) {
        this.consumerProps = consumerProps;
        this.outputField = outputField;
    }

    @Override
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        this.collector = collector;
        // The topology main stores ConfigReader as JSON under the class's simple name; open parses
        // it back.
        ConfigReader configReader = JSON.parseObject((String) conf.get(ConfigReader.class.getSimpleName()),
            ConfigReader.class);
        syncDataManager = new SyncDataManager(configReader);
        consumer = new KafkaConsumer<>(consumerProps);
        topicTimer = new Timer(0L, 1L, TimeUnit.MINUTES);
        log.info("KafkaSpout.open, outputField={}", outputField);
    }

    @Override
    public void nextTuple() {
        try {
            // Topics are looked up only when the timer reports expiry. Until the first lookup,
            // topics stays null and the spout only sleeps below.
            if (topicTimer.isExpiredResetOnTrue()) {
                Set<String> newTopics = syncDataManager.syncTopic();
                // Set equality ignores order. The first comparison is against null and so always
                // subscribes. subscribe replaces the previous subscription, which makes the
                // consumer group rebalance.
                if (!newTopics.equals(topics)) {
                    topics = newTopics;
                    consumer.subscribe(topics);
                    log.info("KafkaSpout subscribes to {}", topics);
                }
            }
            // A Kafka consumer with no subscription cannot poll, so with no topics the spout
            // sleeps 100 ms instead of spinning in Storm's nextTuple loop.
            if (topics == null || topics.isEmpty()) {
                Thread.sleep(100);
                return;
            }
            for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(100))) {
                // No message id is given, so Storm neither acks nor replays these tuples; a record
                // that fails downstream is not re-emitted by this spout.
                collector.emit(new Values(record.value()));
            }
        } catch (Throwable t) {
            // Catching Throwable keeps the spout running: a failed sync, subscribe or poll is
            // logged and retried on the next nextTuple call. An interrupt during the sleep ends up
            // here too.
            log.error("KafkaSpout.nextTuple error", t);
        }
    }

    @Override
    public void close() {
        // consumer is still null if open failed before creating it.
        if (consumer != null) {
            consumer.close();
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        // The declared name must match the field downstream bolts read; the log-store topology
        // passes logByte.
        declarer.declare(new Fields(outputField));
    }
}
