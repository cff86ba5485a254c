/*
 * Watches for applications that stop sending logs and raises an alarm for each one. execute
 * records the arrival time of every data tuple per appName in appLastRecieveDate. A Storm tick
 * tuple arrives every STEP seconds and runs timerSchedule, which compares each recorded time with
 * now and posts an HTTP alarm for apps silent too long. prepare seeds every known app with the
 * start time, so an app that never sends is alarmed once the threshold passes. The bolt emits no
 * tuples.
 */
package bolt;

import backtype.storm.Config;
import backtype.storm.Constants;
import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Tuple;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.util.HttpUtil;
import com.garmevel.elog.core.api.define.AlarmChannelDef;

import constant.AlarmConstant;

import domain.AlarmAccount;
import domain.AlarmMsgRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sync.SyncDataManager;

public class AlarmMsgBolt extends BaseRichBolt {
    private static final Logger log = LoggerFactory.getLogger(AlarmMsgBolt.class);
    /**
     * Tick interval in seconds, handed to Storm in getComponentConfiguration.
     */
    private long STEP=60;

    private OutputCollector collector;
    private transient ConfigReader configReader;
    private transient Map<String,Date> appLastRecieveDate;
    private transient List<String> appNames;
    private transient SyncDataManager syncDataManager;
    /**
     * Starts at 0, so checkIfCacheExpired is true on the first data tuple and triggers an
     * immediate app-name sync.
     */
    private long lastUpdateTimes;
    private int expireDelta;

    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        this.collector=collector;
        configReader = JSON.parseObject((String)stormConf.get(ConfigReader.class.getSimpleName()),ConfigReader.class);
        appLastRecieveDate= new HashMap<String,Date>();
        Preconditions.checkState(configReader != null,"configReader is null.");
        // Read from ConfigReader.instance, not from the configReader parsed above. The setting is
        // in seconds, e.g. the default 600 becomes 600000 ms.
        expireDelta=  ConfigReader.instance.getIntValue("ExpireDelta",600)*1000;
        syncDataManager=new SyncDataManager(configReader);
        appNames=syncDataManager.syncBizAppName();
        Date date=new Date();
        for(String appName:appNames){
           appLastRecieveDate.put(appName, date);
        }
    }

    @Override
    public void execute(Tuple input) {
        // Tick tuples carry no MapMessage, so they must be handled and returned from before the
        // field lookup below.
        if (isTickTuple(input)){
            timerSchedule();
            return ;
        }

        if(checkIfCacheExpired()){
            lastUpdateTimes=System.currentTimeMillis();
            // Only appNames is refreshed; appLastRecieveDate is not reseeded, so a newly listed
            // app is tracked only once its first message arrives.
            appNames=syncDataManager.syncBizAppName();
        }

        HashMap<String,String> mapMessage= (HashMap<String,String>)input.getValueByField("MapMessage");
        if(null==mapMessage){
            log.error("mapMessage is null");
            return;
        }
        String appName=mapMessage.get("appName");
        // Overwrites the previous timestamp, resetting the silence clock for this app.
        appLastRecieveDate.put(appName,new Date());

    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {

    }

    private boolean isTickTuple(Tuple tuple) {
        return tuple.getSourceComponent().equals(Constants.SYSTEM_COMPONENT_ID)
                && tuple.getSourceStreamId().equals(Constants.SYSTEM_TICK_STREAM_ID);
    }

    /**
     * 每隔60秒检测一次
     */
    public void timerSchedule(){
        Date date=new Date();
        for(String key:appLastRecieveDate.keySet()){
            // Elapsed silence in ms is scaled by millisConvertModulu and compared with
            // compareModulus. The stored time is not updated after alarming, so the alarm repeats
            // on every tick until the app sends again.
            long diff=date.getTime()-appLastRecieveDate.get(key).getTime();
            long hours=diff/AlarmConstant.millisConvertModulu;
            if(hours>=AlarmConstant.compareModulus){
                doSendAlarmRequest(key);
            }
        }
    }


    private void doSendAlarmRequest(String appName){
        AlarmMsgRequest request  = new AlarmMsgRequest();
        request.setTitle(AlarmConstant.title);
        request.setContent(appName +AlarmConstant.content);
        // Recipients are fetched on every alarm rather than cached.
        List<AlarmAccount> accounts= syncDataManager.syncAlarmUser("elog");
        HashMap<String,List<String>> channel2Recipients = Maps.newHashMap();
        // Both channel lists are built from the same accounts in the same order; a null account
        // list gives two empty lists.
        channel2Recipients.put(AlarmChannelDef.Rtx.getChannel(),rtx(accounts));
        channel2Recipients.put(AlarmChannelDef.WeiXin.getChannel(),wechat(accounts));
        request.setChannel2Recipient(channel2Recipients);
        String postBody = request.buildHttpFormBody();
        HttpUtil.doPostWithForm(ConfigReader.instance.getStringValue("alarm.requestUrl"), postBody);

    }

    private List<String> wechat(List<AlarmAccount> accounts){
        List<String> wechats=Lists.newArrayList();
        if(accounts!=null){
            for(AlarmAccount alarmAccount:accounts){
                wechats.add(alarmAccount.getWeixin());
            }
        }
        return  wechats;
    }

    private List<String> rtx(List<AlarmAccount> accounts){
        List<String> rtxs=Lists.newArrayList();
        if(accounts!=null){
            for(AlarmAccount alarmAccount:accounts){
                rtxs.add(alarmAccount.getRtx());
            }
        }
        return  rtxs;
    }
    private boolean checkIfCacheExpired(){
        // Uses a strict greater-than: with expireDelta 600000, a sync happens only once more than
        // 600000 ms have passed since the last one.
        if(System.currentTimeMillis() -this.lastUpdateTimes > expireDelta){
            return true;
        }
        return false;
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        Config config = new Config();
        // Asks Storm to deliver a tick tuple to this bolt every STEP (60) seconds, which drives
        // timerSchedule.
        config.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, STEP);
        return config;
    }

}
