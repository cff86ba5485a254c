/*
 * Matches incoming metric values against alarm strategies and emits one alarm bean per matching
 * strategy to the merge stage. Four rule maps are loaded from SyncDataManager in prepare and
 * refreshed on tick tuples once the cache is older than expireDelta. For each metric, execute goes
 * from endpoint to business group and from group to template. It then walks the template's parent
 * chain to collect and de-duplicate strategies, and keeps those whose metric name and tags equal
 * the value's, ignoring case. prepare runs first and fills the maps and collector that execute
 * reads.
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
import com.google.common.base.Preconditions;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.entity.FalconAlarmStrategy;
import com.garmevel.elog.common.entity.FalconGroup2Host;
import com.garmevel.elog.common.entity.FalconMetricValue;
import com.garmevel.elog.common.entity.FalconTemplate;

import domain.dto.FalconAlarmMessageBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sync.SyncDataManager;

/**
 * 1.通过endpoint 映射出 对应业务组
 * 2.根据业务组id，映射出模板
 * 3.通过模板关联所有报警规则
 * 4.匹配指标。发出
 */
public class FalconFilterBolt extends BaseRichBolt {

    private static final Logger log = LoggerFactory.getLogger(FalconFilterBolt.class);
    /**
     * Seconds; serves both as the tick interval requested from Storm and as the default reload
     * age, which prepare turns into milliseconds (180 gives 180000).
     */
    private static final int STEP = 180;//3分钟验证一次是否需要更新缓存
    /** 配置文件，需要注意这个对象无法序列化 **/
    private transient ConfigReader configReader;
    /** 同步规则对象 **/
    private transient SyncDataManager syncDataManager;
    
    /**
     * Keyed by a metric's endpoint; a miss makes execute drop the metric with a warning.
     */
    private transient Map<String, FalconGroup2Host> host2Group;  //ip 映射 业务组信息
    
    /**
     * Keyed by business group id; gives the starting template for the parent walk.
     */
    private transient Map<String, FalconTemplate> groupId2Template;  //业务组和模板关系.此模型，一个业务组只能对应一个模板
    
    /**
     * Keyed by template id; getAlarmStrategy looks up each template's parent id here and stops
     * when no entry exists.
     */
    private transient Map<String, FalconTemplate> templateId2Template;  //模板和其父模板的映射信息
    
    /**
     * Keyed by template id; a template without an entry adds no strategies.
     */
    private transient Map<String, List<FalconAlarmStrategy>> tplId2AlarmStrategy;  //模板和报警策略的映射
    
    private  OutputCollector collector;
    /**
     * Milliseconds a loaded rule set stays fresh before a tick may reload it.
     */
    private int expireDelta;
    /**
     * Time of the last reload attempt; starting at 0 makes the first check in prepare count as
     * expired.
     */
    private long lastUpdateTimes;
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        try {
            this.collector = collector;
            // The topology config carries the reader as a JSON string under the class's simple
            // name; any failure here is only logged, leaving the bolt without maps.
            configReader = JSON.parseObject((String) stormConf.get(ConfigReader.class.getSimpleName()), ConfigReader.class);
            Preconditions.checkState(configReader != null, "configReader is null.");
            syncDataManager = new SyncDataManager(configReader);

            // Read through ConfigReader.instance with STEP seconds as the default, then scaled to
            // milliseconds.
            expireDelta = ConfigReader.instance.getIntValue("ExpireDelta", STEP) * 1000;
            // Loads the maps at once so metrics arriving before the first tick can match.
            reloadRulesIfNeed();
            log.info("FalconFilterBolt.Prepare.Execute.......");
        } catch (Throwable t) {
            log.error("FalconFilterBolt.Prepare error......", t);
        }
    }

    public void execute(Tuple input) {
        // Tick tuples only drive the reload check and carry no metric, so they never reach
        // matching.
        if (isTickTuple(input)) {
            reloadRulesIfNeed();
            return;
        } 
        //从tuple获取metric指标
        String metrics = input.getStringByField("metrics");
        //封装单个指标值
        FalconMetricValue metricValue = JSON.parseObject(metrics,FalconMetricValue.class);
        //匹配业务组
        FalconGroup2Host falconGroup2Host=host2Group.get(metricValue.getEndpoint());
        if(falconGroup2Host==null){
            log.warn("the endpoint=[{}] is not in the monitor list.",metricValue.getEndpoint());
            return;
        }
        //获取模板内容，是一个链式，需要最终映射到唯一模板
        FalconTemplate falconTemplate=groupId2Template.get(falconGroup2Host.getGroupId());
        if(falconTemplate==null){
            log.warn("the groupId=[{}] is does not have template.",falconGroup2Host.getGroupId());
            return;
        }
        // Collects strategies from this template and all of its ancestors, keeping one per
        // distinct strategy.
        List<FalconAlarmStrategy> alarmStrategyList=getAlarmStrategy(falconTemplate);
        
        // An empty list means no strategy fits, so nothing is emitted for this metric.
        List<FalconAlarmMessageBean> alarmMessageBeans=matchStrategy(alarmStrategyList,metricValue);
        for(FalconAlarmMessageBean falconAlarmMessageBean:alarmMessageBeans){
            // Each matching strategy gives a separate tuple keyed by the bean's shuffle key, which
            // the merge bolt also uses to pick the window.
            this.collector.emit(new Values(falconAlarmMessageBean.getShuffleKey(), falconAlarmMessageBean));
        }
    }
    
    /**
     * 匹配策略：指标名和标签都相同（忽略大小写）
     * @param alarmStrategyList
     * @param metricValue
     * @return List<FalconAlarmMessageBean>
     */
    private List<FalconAlarmMessageBean> matchStrategy(List<FalconAlarmStrategy> alarmStrategyList,FalconMetricValue metricValue){
        List<FalconAlarmMessageBean> result = new ArrayList<>();
            for (FalconAlarmStrategy strategy: alarmStrategyList){
                // Metric name and tags must both match ignoring case; for example a strategy with
                // metrics cpu.idle and tags core=0 matches a value CPU.IDLE tagged CORE=0, but not
                // one tagged core=1.
                boolean flag=strategy.getMetrics().equalsIgnoreCase(metricValue.getMetric());
                flag=flag&& strategy.getTags().equalsIgnoreCase(metricValue.getTags());
                if(flag){
                    result.add(new FalconAlarmMessageBean(metricValue,strategy));
                }
            }
        return result;
    }
    
    /**
     * 获取模板对应树节点的报警策略
     * @param falconTemplate
     * @return List<FalconAlarmStrategy>
     */
    private List<FalconAlarmStrategy> getAlarmStrategy(FalconTemplate falconTemplate){
        //获取子-父模板树结构
        List<String> tplIds=new ArrayList<>();
        // Walks from the group's template up through parent ids, child first; e.g. template A with
        // parent B, whose own parent is not in the map, yields ids [A, B].
        do{
            tplIds.add(falconTemplate.getId());
            falconTemplate=templateId2Template.get(falconTemplate.getParentId());
        }while (falconTemplate != null);
       //通过模板id获取模板策略
        List<FalconAlarmStrategy> all=new ArrayList<>();
        for(String tplId:tplIds){
            // Strategies are appended in walk order, so a child's strategies come before its
            // ancestors'.
            all.addAll(tplId2AlarmStrategy.getOrDefault(tplId, Collections.emptyList()));
        }
        List<FalconAlarmStrategy> result = new ArrayList<>();
        for (FalconAlarmStrategy v : all) {
            // Equality here is FalconAlarmStrategy.equals; the first equal instance is added, and
            // later ones go to replaceValue.
            if (Collections.frequency(result, v) < 1) {
                result.add(v);
            }else {
                replaceValue(result, v);
            }
        }
        return result;
    }
    
    private static void replaceValue(List<FalconAlarmStrategy> list, FalconAlarmStrategy target) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(target)) {
                // An equal later strategy replaces the held one when its priority value is the
                // same or higher; e.g. child priority 2 and parent priority 3 keep the parent's,
                // while child 3 and parent 2 keep the child's.
                if(list.get(i).getPriority()<=target.getPriority()){
                    list.set(i, target);
                }
            }
        }
    }
    
    /**
     * Reloads the four maps once the cache has expired; a map whose load fails or is empty keeps
     * its previous content.
     */
    private void reloadRulesIfNeed() {
        if (checkIfCacheExpired()) {
            // Stamped before syncing, so if a sync throws, the next attempt waits another full
            // expireDelta.
            lastUpdateTimes = System.currentTimeMillis();
            // Each map is replaced only by a non-empty load; the four are refreshed independently,
            // so they can come from different loads.
            host2Group = newerOf(syncDataManager.syncFalconHost2Group(), host2Group);
            groupId2Template = newerOf(syncDataManager.syncFalconGroup2Template(), groupId2Template);
            templateId2Template = newerOf(syncDataManager.syncFalconTemplate(), templateId2Template);
            tplId2AlarmStrategy = newerOf(syncDataManager.syncFalconAlarmStrategy(), tplId2AlarmStrategy);
            log.info("reload falcon maps, host2Group={}", host2Group);
        }
    }

    /**
     * Returns the loaded map unless it is empty, else the old one, which is null before any
     * non-empty load.
     */
    private static <T> Map<String, T> newerOf(Map<String, T> loaded, Map<String, T> old) {
        return loaded.isEmpty() ? old : loaded;
    }
    
    /**
     * 定时调度
     */
    private boolean isTickTuple(Tuple tuple) {
        // Storm sends tick tuples from the system component on the tick stream.
        return tuple.getSourceComponent().equals("__system")
            && tuple.getSourceStreamId().equals("__tick");
    }
    
    /**
     * 过期
     */
    private boolean checkIfCacheExpired() {
        // Strict comparison: with expireDelta 180000, a reload needs more than 180000 ms since the
        // last attempt.
        return System.currentTimeMillis() - lastUpdateTimes > expireDelta;
    }
    /**
     * Emits the shuffle key and the alarm bean; FalconMergeMsgBolt reads the bean by the second
     * field name.
     */
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        //匹配到的报警包装成bean,发送到下游,进行合并
        declarer.declare(new Fields("key","falconAlarmMessageBean"));
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        Config config = new Config();
        // Asks Storm to send this bolt a tick tuple every STEP seconds.
        config.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, STEP);
        return config;
    }
}
