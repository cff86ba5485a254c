/*
 * Turns alarm results into Kafka writes. Each incoming AlarmResult is checked, serialized to JSON
 * bytes and emitted as (topic, msg) under the fixed alarm result topic, the shape
 * KafkaProducerBolt consumes. Invalid results and errors are logged and dropped.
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
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.config.GlobalConstants;
import com.garmevel.elog.common.entity.AlarmResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将告警的结果写入到kafka
 */
public class WriteAlarmResultBolt extends BaseRichBolt {

    private static final Logger log = LoggerFactory.getLogger(WriteAlarmResultBolt.class);
    private transient ConfigReader configReader;
    private transient OutputCollector collector;

    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        try {
            this.collector = collector;
            // Failure to parse the config is only logged; the bolt still starts.
            configReader = JSON.parseObject((String)stormConf.get(ConfigReader.class.getSimpleName()),ConfigReader.class);
            Preconditions.checkState(configReader != null,"configReader is null.");
            log.info("WriteAlarmResultBolt.Prepare.Execute.......");
        } catch (Throwable t) {
            log.error("WriteAlarmResultBolt.Prepare error.....", t);
        }
    }

    @Override
    public void execute(Tuple input) {
        try {
            AlarmResult result = (AlarmResult) input.getValueByField("alarmResult");
            // A result needs a rule with a non-empty app name; otherwise it is logged via its
            // toString and dropped.
            if (result == null || result.getAlarmRule() == null || Strings.isNullOrEmpty(result.getAlarmRule().getAppName())) {
                log.error("WriteAlarmResultBolt Error" + result);
                return;
            }
            // getBytes encodes with the platform default charset.
            byte[] bytes = JSON.toJSONString(result).getBytes();
            collector.emit(new Values(GlobalConstants.Alarm_Result_Topic, bytes));

            // Logged only after the emit, with the second argument asking fastjson for
            // pretty-printed output.
            log.info("triggerAlarm,AlarmResult=" + JSON.toJSONString(result, true));
        } catch (Throwable t) {
            log.error("WriteAlarmResultBolt Error", t);
        }
    }


    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(new Fields("topic", "msg"));
    }
}
