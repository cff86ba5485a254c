/*
 * Writes tuples to Kafka. Each tuple supplies a topic and a byte payload: the (topic, msg) fields
 * declared by WriteAlarmResultBolt and WriteLogCountBolt. Sends are asynchronous, through one
 * KafkaProducer built in prepare from the properties passed to the constructor, and each outcome
 * is logged in a callback. cleanup closes the producer.
 */
package bolt;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Tuple;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.common.config.ConfigReader;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KafkaProducerBolt
 */
public class KafkaProducerBolt extends BaseRichBolt {
	private static final Logger log = LoggerFactory.getLogger(KafkaProducerBolt.class);

	/**
	 * Not transient: the properties travel with the serialized bolt so the producer can be built
	 * on the worker, where the transient producer field starts out null.
	 */
	private Properties producerProps;
	private transient Producer<String, byte[]> producer;
	private transient ConfigReader configReader;

	private String threadName;

	public KafkaProducerBolt(Properties producerProps) {
		this.producerProps = producerProps;
	}

	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		try {
			// Captured once so the callback logs, which run on the producer's I/O thread, can name
			// the executor thread.
			threadName=Thread.currentThread().getName();
			initKafka();
			configReader = JSON.parseObject((String)stormConf.get(ConfigReader.class.getSimpleName()),ConfigReader.class);
			Preconditions.checkState(configReader != null,"configReader is null.");
			log.info("KafkaProducerBolt.Prepare.Execute.......");
		} catch (Throwable t) {
			log.error("KafkaProducerBolt.Prepare error.....", t);
		}
	}

	private void initKafka() {
		if (producer == null) {
			producer = new KafkaProducer<String, byte[]>(producerProps);
		}
	}

	@Override
	public void execute(Tuple input) {
		try {
			final String topic = input.getStringByField("topic");
			final byte[] bytes = input.getBinaryByField("msg");
			// Tuples without a topic, or with a null or empty payload, are logged and skipped.
			if (Strings.isNullOrEmpty(topic) || bytes == null || bytes.length == 0) {
				log.error("fail to write kafka, Topic or Bytes is null");
				return;
			}
			// send returns at once; delivery success or failure is reported only through the
			// callback. If producer creation failed in prepare, this call throws and the catch
			// below logs it.
			producer.send(new ProducerRecord<String, byte[]>(topic, bytes), new Callback() {
				@Override
				public void onCompletion(RecordMetadata metadata, Exception exception) {
					if (exception != null) {
						log.error(String.format("fail to write kafka, threadName=%s,topic=%s,data=%s",threadName,topic,new String(bytes)), exception);
					} else {
						log.info(String.format("threadName=%s,topic=%s,offset=%s,data=%s",threadName,metadata.topic(), metadata.offset(),new String(bytes)), exception);
					}
				}
			});
		} catch (Throwable t) {
			log.error("KafkaProducerBolt Error", t);
		}
	}

	@Override
	public void cleanup() {
		if (producer != null) {
			// close waits for buffered records to be sent before releasing the producer's
			// resources.
			producer.close();
		}
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		// nothing
	}
}
