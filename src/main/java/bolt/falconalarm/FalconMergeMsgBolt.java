/*
 * Collects matched metric values into one FalconTimeWindow per shuffle key, and on each
 * five-second tick tuple emits an AlarmResult for every window whose strategy triggers. execute
 * routes tick tuples to onTick and alarm beans to addNewLog; prepare must already have created the
 * window map and set the collector. Any exception in execute is logged and the tuple dropped.
 */
package bolt.falconalarm;

import backtype.storm.Config;
import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Preconditions;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.entity.AlarmResult;
import com.garmevel.elog.common.entity.AlarmRule;
import com.garmevel.elog.common.entity.ElogMsgDecorator;
import com.garmevel.elog.common.entity.FalconMetricValue;

import domain.FalconTimeWindow;
import domain.dto.FalconAlarmMessageBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1.合并报警信息.自身实现定时器，默认是5s一次的扫描。
 * 2.忽略消息保证可靠性
 */
public class FalconMergeMsgBolt extends BaseRichBolt {

    private static final Logger log = LoggerFactory.getLogger(FalconMergeMsgBolt.class);

    /**定时器频率**/
    private int Tick_Delta=5;  //5秒的定时。

    /** 配置文件，需要注意这个对象无法序列化 **/
    private transient ConfigReader configReader;

    private OutputCollector collector;

    /**
     * Keyed by shuffle key; windows are created on the first bean and never removed here, so they
     * persist between ticks.
     */
    private ConcurrentHashMap<String ,FalconTimeWindow> alarmRule2TimeWindow;


    public FalconMergeMsgBolt() {
        log.info(" FalconMergeMsgBolt constructor exec ...");
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        try {
            this.collector = collector;
            configReader = JSON.parseObject((String) stormConf.get(ConfigReader.class.getSimpleName()), ConfigReader.class);
            Preconditions.checkState(configReader != null, "configReader is null.");

            // Created in prepare, so each task starts with its own empty map.
            alarmRule2TimeWindow = new ConcurrentHashMap<>();
            log.info("FalconMergeMsgBolt.Prepare.Execute.......");
        } catch (Throwable t) {
            log.error("FalconMergeMsgBolt.Prepare error.....",t);
        }
    }

    public void execute(Tuple input) {
        try {
            if (isTickTuple(input)) {
                onTick();
                return;
            }
            // Reads the field named in FalconFilterBolt's output declaration; a null bean is
            // ignored.
            FalconAlarmMessageBean alarmBean = (FalconAlarmMessageBean) input.getValueByField("falconAlarmMessageBean");
            if(alarmBean== null){
                return ;
            }

            addNewLog(alarmBean);
        } catch (Throwable throwable) {
            log.error("FalconMergeMsgBolt Error.", throwable);
        }

    }


    /**
     * One window per shuffle key (endpoint and strategy); the newest bean's strategy applies.
     */
    private void addNewLog(FalconAlarmMessageBean alarmBean) {
        FalconTimeWindow timeWindow = alarmRule2TimeWindow.computeIfAbsent(alarmBean.getShuffleKey(),
            k -> new FalconTimeWindow());
        // Set on every bean, so a changed strategy also governs the values already in the window.
        timeWindow.setFalconAlarmStrategy(alarmBean.getFalconAlarmStrategy());
        timeWindow.addMetrics(alarmBean.getMetricValue());
    }

    /**
     * Emits an alarm result, with the judged values as its messages, for each window whose
     * strategy triggers, then empties that window.
     */
    private void onTick() {
        for (FalconTimeWindow timeWindow : alarmRule2TimeWindow.values()) {
            // Trigger evaluation is left to the window and its current strategy.
            if (timeWindow.isTriggerAlarm()) {
                List<FalconMetricValue> values = timeWindow.getList();
                List<ElogMsgDecorator> msgs = new ArrayList<>();
                // Takes only the newest getTriggerFuncCountVal values; e.g. 5 values and a count
                // of 3 give indices 2 to 4.
                for (FalconMetricValue value : values.subList(
                    values.size() - timeWindow.getFalconAlarmStrategy().getTriggerFuncCountVal(), values.size())) {
                    // Round-trips the value through JSON to get its fields as a string map for
                    // ElogMsgDecorator.
                    HashMap<String, String> msg = JSON.parseObject(JSON.toJSONString(value),
                        new TypeReference<HashMap<String, String>>() {});
                    // Adds the value's timestamp under the time key.
                    msg.put("time", value.getTimestamp());
                    msgs.add(new ElogMsgDecorator(msg));
                }
                AlarmRule rule = new AlarmRule();
                // The result's rule reuses the strategy id, takes a fixed app name, and uses the
                // metric name as alarm name.
                rule.setId(timeWindow.getFalconAlarmStrategy().getId());
                rule.setAppName("elog-falcon");
                rule.setAlarmName(timeWindow.getFalconAlarmStrategy().getMetrics());
                collector.emit(new Values(new AlarmResult(msgs, rule)));
                // Clears the list returned by getList, so the next alarm needs fresh values.
                values.clear();
            }
        }
    }

    /**
     * 定时调度
     */
    private boolean isTickTuple(Tuple tuple) {
        return tuple.getSourceComponent().equals("__system") && tuple.getSourceStreamId().equals("__tick");
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        Config config = new Config();
        // Asks Storm for a tick tuple every Tick_Delta (5) seconds.
        config.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, Tick_Delta);
        return config;
    }

    public void declareOutputFields(OutputFieldsDeclarer declarer) {
       // One field carrying the AlarmResult built in onTick.
       declarer.declare(new Fields("alarmResult"));
    }
}
