/*
 * Forwards log-count records to Kafka. Each RrdRecord in the rrdRecord field is serialized to JSON
 * bytes and emitted as (topic, msg) under the fixed metrics count topic, the pair
 * KafkaProducerBolt reads. Null records are skipped, and errors are logged rather than thrown.
 */
package bolt;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import com.alibaba.fastjson.JSON;
import com.garmevel.elog.common.config.GlobalConstants;
import com.garmevel.elog.common.entity.RrdRecord;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteLogCountBolt extends BaseRichBolt{
    private static final Logger log = LoggerFactory.getLogger(WriteLogCountBolt.class);

    private OutputCollector collector;

    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        try {
            this.collector = collector;
            log.info("WriteLogCountBolt.Prepare.Execute.......");
        } catch (Throwable t) {
            log.error("WriteLogCountBolt.Prepare.Execute..error");
        }

    }

    @Override
    public void execute(Tuple input) {
        try {
            RrdRecord rrdRecord = (RrdRecord) input.getValueByField("rrdRecord");
            if (rrdRecord == null) {
                return;
            }
            // fastjson serializes straight to bytes, with no intermediate String.
            byte[] bytes = JSON.toJSONBytes(rrdRecord);
            collector.emit(new Values(GlobalConstants.Metrics_Count_Topic, bytes));
        } catch (Throwable t) {
            log.error("WriteLogCountBolt execute Error.", t);
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(new Fields("topic","msg"));
    }
}
