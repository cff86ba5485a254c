/*
 * Gathers matched log messages into one LogTimeWindow per alarm rule id and checks them on each
 * five-second tick tuple. execute routes ticks to onTick and beans to addNewLog. On a tick each
 * window advances, and a triggered window emits an AlarmResult built from the messages its clear
 * returns. Then one tuple listing every window's size and rule goes out on
 * TimeWindowMonitorStream. Exceptions in execute are logged and the tuple dropped.
 */
package bolt.logalarm;

import backtype.storm.Config;
import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.entity.AlarmResult;
import com.garmevel.elog.common.entity.ElogMsgDecorator;

import domain.LogTimeWindow;
import domain.dto.AlarmMessageBean;
import domain.dto.TimeWindowMonitorMsgBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1.合并报警信息.自身实现定时器，默认是5s一次的扫描。
 * 2.忽略消息保证可靠性
 */
public class MergeMsgBolt extends BaseRichBolt {

    private static final Logger log = LoggerFactory.getLogger(MergeMsgBolt.class);

    /**定时器频率**/
    private int Tick_Delta=5;  //5秒的定时。

    /** 配置文件，需要注意这个对象无法序列化 **/
    private transient ConfigReader configReader;

    private OutputCollector collector;

    /**
     * Keyed by alarm rule id; entries are added on the first message and never removed here.
     */
    private  ConcurrentHashMap<String ,LogTimeWindow> alarmRule2TimeWindow;

    public MergeMsgBolt() {
        log.info(" MergeMsgBolt constructor exec ...");
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        try {
            this.collector = collector;
            configReader = JSON.parseObject((String) stormConf.get(ConfigReader.class.getSimpleName()), ConfigReader.class);
            Preconditions.checkState(configReader != null, "configReader is null.");

            // Each task builds its own empty map once the collector is set.
            alarmRule2TimeWindow = new ConcurrentHashMap<>();
            log.info("MergeMsgBolt.Prepare.Execute.......");
        } catch (Throwable t) {
            log.error("MergeMsgBolt.Prepare error.....",t);
        }
    }

    public void execute(Tuple input) {
        try {
            if (isTickTuple(input)) {
                onTick();
                return;
            }
            // The field name comes from LogMsgFilterBolt's output declaration; a null bean is
            // ignored.
            AlarmMessageBean alarmBean = (AlarmMessageBean) input.getValueByField("alarmMessageBean");
            if(alarmBean== null){
                return ;
            }

            addNewLog(alarmBean);
        } catch (Throwable throwable) {
            log.error("MergeMsgBolt Error.", throwable);
        }

    }


    private void addNewLog(AlarmMessageBean alarmBean) {

        // Creates the window on the first message for a rule id.
        if(!alarmRule2TimeWindow.containsKey(alarmBean.getAlarmRule().getId())){
            LogTimeWindow timeWindow = new LogTimeWindow(alarmBean.getAlarmRule());
            alarmRule2TimeWindow.put(alarmBean.getAlarmRule().getId(),timeWindow);
        }
        LogTimeWindow timeWindow =  alarmRule2TimeWindow.get(alarmBean.getAlarmRule().getId());
        timeWindow.acceptNewLog(new ElogMsgDecorator(alarmBean.getLogMessage()));
        // Replaced after every message, so the latest rule version governs later trigger checks.
        timeWindow.setAlarmRule(alarmBean.getAlarmRule());
    }

    /**
     * 检查是否触发报警
     */
    private void onTick() {

        Collection<LogTimeWindow> values = alarmRule2TimeWindow.values();
        // Gets one entry per window and is emitted even when empty.
        List<TimeWindowMonitorMsgBean> monitorMsgs = new ArrayList<>();
        for(LogTimeWindow timeWindow:values){
            // The window advances before the trigger check, so the check sees this tick's state.
            timeWindow.onTick();
            if(timeWindow.isTriggerAlarm()){
                // Threshold of the rule's time rule at index 0, passed to clear to pick the
                // returned messages.
                int returnCount = timeWindow.getAlarmRule().getCurrentAlarmTimeRule(0).getAlarmTriggerThreshold();
                List<ElogMsgDecorator> elogMsgDecoratorList = timeWindow.clear(returnCount);
                AlarmResult result = new AlarmResult(elogMsgDecoratorList,timeWindow.getAlarmRule());
                // Emitted on the default stream, declared as the alarmResult field.
                collector.emit(new Values(result));
            }
            // A monitor entry is made for every window, triggered or not, after any clear.
            TimeWindowMonitorMsgBean monitorMsg = new TimeWindowMonitorMsgBean();
            monitorMsg.setLogSize(timeWindow.countWindowLog());
            monitorMsg.setAlarmRule(timeWindow.getAlarmRule());
            monitorMsgs.add(monitorMsg);
        }
        // The window sizes after this tick, for TimeWindowMonitorBolt.
        collector.emit("TimeWindowMonitorStream", new Values(monitorMsgs));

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
        // Asks Storm for a tick tuple every Tick_Delta seconds.
        config.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, Tick_Delta);
        return config;
    }

    public void declareOutputFields(OutputFieldsDeclarer declarer) {
       declarer.declare(new Fields("alarmResult"));
       // The monitor data goes on its own named stream, so downstream bolts subscribe to it by
       // that name.
       declarer.declareStream("TimeWindowMonitorStream", new Fields("monitorMsg"));
    }
}
