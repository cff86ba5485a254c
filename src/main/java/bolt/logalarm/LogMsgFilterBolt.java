/*
 * Matches parsed log messages against alarm rules and emits one bean per matching rule to the
 * merge stage. Rules are grouped by app name, loaded in prepare, and reloaded on tick tuples once
 * older than expireDelta, keeping the old set when a sync returns nothing. execute looks up the
 * rules for the message's appName. matcherRules then keeps each rule whose alarm name, used as a
 * regex, is found in the message's source text. Errors in execute are logged and the message
 * dropped.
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
import com.google.common.base.Strings;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.entity.AlarmRule;

import domain.dto.AlarmMessageBean;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sync.SyncDataManager;

/**
 * 日志匹配过滤bolt，匹配到的日志交由merge
 * 1.首先获取所有规则，
 * 2.根据appName和关键字比对，获取到需要执行告警的提交tuple到下一个bolt
 * 3.规则只加载1次，3分钟尝试重新比对一次有没有的更新了。
 */
public class LogMsgFilterBolt extends BaseRichBolt {

    private static final Logger log = LoggerFactory.getLogger(LogMsgFilterBolt.class);
    /**
     * Seconds; both the tick interval and the default reload age, which prepare multiplies by
     * 1000.
     */
    private static final int STEP = 180;//3分钟验证一次是否需要更新缓存
    /** 配置文件，需要注意这个对象无法序列化 **/
    private transient ConfigReader configReader;
    /** 同步规则对象 **/
    private transient SyncDataManager syncDataManager;
    /** 同步的规则 **/
    private transient Map<String,List<AlarmRule>> syncAlarmRules;
    private  OutputCollector collector;
    /**
     * Reload age in milliseconds, e.g. 180000 with the default.
     */
    private int expireDelta;
    /**
     * Starts at 0, so the first reload check in prepare passes.
     */
    private long lastUpdateTimes;


    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        try {
            this.collector = collector;
            configReader = JSON.parseObject((String) stormConf.get(ConfigReader.class.getSimpleName()), ConfigReader.class);
            Preconditions.checkState(configReader != null, "configReader is null.");
            syncDataManager = new SyncDataManager(configReader);
            // Read from ConfigReader.instance with STEP as the default, converted to milliseconds.
            expireDelta = ConfigReader.instance.getIntValue("ExpireDelta", STEP) * 1000;
            // Loads rules at once so messages arriving before the first tick can match; a failure
            // here is only logged.
            reloadRulesIfNeed();
            log.info("LogMsgFilterBolt.Prepare.Execute.......");
        } catch (Throwable t) {
            log.error("LogMsgFilterBolt.Prepare error......", t);
        }
    }

    public void execute(Tuple input) {
        try {
            if (isTickTuple(input)) {
                reloadRulesIfNeed();
                return;
            }
            // MapMessage is the parsed log as a string map; appName and source are read from it.
            HashMap<String,String> mapMessage = (HashMap) input.getValueByField("MapMessage");  //获取解析好的消息
            if(mapMessage == null){
                log.error("mapMessage is null");
                return ;
            }
            // Stays null until some sync returns a non-empty rule set.
            if(syncAlarmRules == null ){
                log.error("AlarmRules is null,may by database is error.....");
                return;
            }
            //1.先通过日志对应的 appname 获取规则
            String appName=mapMessage.get("appName");
            List<AlarmRule> rules = syncAlarmRules.get(appName);
            // Apps with no rules are skipped without logging.
            if(rules==null ||  rules.size()==0){
                return ;
            }
            List<AlarmMessageBean> messageBeanList= matcherRules(rules,mapMessage);
            // matcherRules gives null when source is missing, and an empty list when no rule
            // matches.
            if(messageBeanList==null|| messageBeanList.size()==0){
                return ;
            }
            //将匹配到的结果发射到下游
            for (AlarmMessageBean bean:messageBeanList){
                // The rule id goes out as the first field, and MergeMsgBolt keys its windows by
                // the same id.
                this.collector.emit(new Values(bean.getAlarmRule().getId(),bean));
            }
        } catch (Throwable t) {
          log.error("LogMsgFilterBolt Error",t);
        }
    }

    private List<AlarmMessageBean> matcherRules(List<AlarmRule> rules,HashMap<String,String> mapMessage){
        // Without source there is nothing to match, and isMatchSingleRule relies on source being
        // non-null.
        if(Strings.isNullOrEmpty(mapMessage.get("source"))){
            log.error("the source is null.[{}]",mapMessage);
            return null;
        }
        List<AlarmMessageBean> alarmMessageBeans= new LinkedList<>();
        for (AlarmRule rule :rules){
            if(isMatchSingleRule(mapMessage,rule)){
                AlarmMessageBean bean = new AlarmMessageBean();
                bean.setAlarmRule(rule);
                bean.setLogMessage(mapMessage);
                alarmMessageBeans.add(bean);
            }
        }
        return alarmMessageBeans;
    }
    /**
     * 用规则的关键字正则匹配日志内容,要保证source消息存在
     * @param mapMessage
     * @param rule
     * @return 是否匹配
     */
    private boolean isMatchSingleRule(HashMap<String,String> mapMessage ,AlarmRule rule){
        // Lowercasing is combined with CASE_INSENSITIVE, so case never affects a match.
        String source= mapMessage.get("source").toLowerCase();
        boolean matchKeyWord=false;
        // A rule without an alarm name never matches.
        if(Strings.isNullOrEmpty(rule.getAlarmName())){
            matchKeyWord=false;
        }else {
            // The alarm name is compiled as a regex on each call and searched anywhere in the
            // text; e.g. time.?out matches read timeout after 3s. An invalid pattern throws, which
            // execute's catch logs.
            Matcher res = Pattern.compile(rule.getAlarmName(),Pattern.CASE_INSENSITIVE).matcher(source);
            if (res.find()) {
                matchKeyWord=true;
            }
        }
        return matchKeyWord;
    }

    /**
     * 重新加载规则，只有在缓存过期时才会加载，同步结果为空时保留原规则。
     */
    private void reloadRulesIfNeed() {
        if (checkIfCacheExpired()) {
            // Set before syncing, so a sync that throws is not retried until expireDelta passes
            // again.
            lastUpdateTimes = System.currentTimeMillis();
            Map<String,List<AlarmRule>> rules = syncDataManager.syncAlarmRules();
            // An empty result keeps the previous rules instead of clearing them.
            if (rules.size() > 0) {
                syncAlarmRules = rules;
                log.info("reload rules,[{}]", JSON.toJSONString(rules, true));
            }
        }
    }

    /**
     * 定时调度
     */
    private boolean isTickTuple(Tuple tuple) {
        return tuple.getSourceComponent().equals("__system") && tuple.getSourceStreamId().equals("__tick");
    }

    /**
     * 过期
     */
    private boolean checkIfCacheExpired() {
        // Strict: with 180000 ms, a reload needs more than 180 seconds since the last attempt.
        return System.currentTimeMillis() - lastUpdateTimes > expireDelta;
    }
    public Map<String, Object> getComponentConfiguration() {
        Config config = new Config();
        // Storm sends this bolt a tick tuple every STEP seconds.
        config.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, STEP);
        return config;
    }
    /**
     * Declares the rule id and bean fields that execute emits.
     */
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        //匹配到的日志包装成bean,发送到下游,进行合并
        declarer.declare(new Fields("ruleId","alarmMessageBean"));
    }
}
