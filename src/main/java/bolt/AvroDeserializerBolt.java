/*
 * Turns raw message bytes into structured log records. Each tuple's message field is decoded as a
 * Flume Avro event. Its headers supply appName, domain, collectTime, sortedId, ip and hostName;
 * all have defaults except appName and domain, which are required. Records from the elog-falcon
 * app go out on FalconFilterBoltStream as the bare body. All others go on the default stream as
 * (appName, MapMessage), the map that AlarmMsgBolt reads. Every failure is logged and the tuple
 * dropped, so nothing is thrown back to Storm.
 */
package bolt;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import bolt.base.AbstractMetricsBolt;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.flume.serializer.FlumeAvroSerializer;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.util.Utf8;
import org.apache.flume.source.avro.AvroFlumeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AvroDeserializerBolt
 */
public class AvroDeserializerBolt extends AbstractMetricsBolt {
    private static final Logger log = LoggerFactory.getLogger(AvroDeserializerBolt.class);

    private OutputCollector collector;
    private transient ConfigReader configReader;

    public AvroDeserializerBolt() {
    }

    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        try {
        	// Errors here, including a missing ConfigReader entry, are only logged; the bolt still
        	// starts.
        	super.prepare(stormConf, context, collector);
            this.collector = collector;
            configReader = JSON.parseObject((String)stormConf.get(ConfigReader.class.getSimpleName()),ConfigReader.class);
            Preconditions.checkState(configReader != null,"configReader is null.");
            log.info("AvroDeserializerBolt.Prepare.Execute.......");
        } catch (Throwable t) {
            log.error("AvroDeserializerBolt.Prepare error.....", t);
        }
    }

    @Override
    public void execute(Tuple input) {
        byte[] messages = null;
        try {
            messages = input.getBinaryByField("message");
            if (messages == null) {
                log.warn("Warn....can not message");
                return;
            }
            AvroFlumeEvent flumeEvent = FlumeAvroSerializer.deserialize(messages);
            String appName = getValueFromFlumeHeader(flumeEvent.getHeaders(),"appName",null);
            String domain = getValueFromFlumeHeader(flumeEvent.getHeaders(),"domain",null);
            // A missing collectTime falls back to the value of DateUtil.getGMTTime rendered as a
            // string.
            String collectTime = getValueFromFlumeHeader(flumeEvent.getHeaders(),"collectTime",String.valueOf(DateUtil.getGMTTime()));
            String sortedId = getValueFromFlumeHeader(flumeEvent.getHeaders(),"sortedId","");
            String ip = getValueFromFlumeHeader(flumeEvent.getHeaders(),"ip","0.0.0.0");
            String hostName = getValueFromFlumeHeader(flumeEvent.getHeaders(),"hostName","localhost");
            // Events lacking either header are dropped, since both are needed to route and store
            // the record.
            if(Strings.isNullOrEmpty(appName) || Strings.isNullOrEmpty(domain)) {
                log.warn("no appName or domain field find in FlumeEvent Header ");
                return;
            }
            // Decodes the whole backing array of the body buffer using the platform default
            // charset.
            String bodyString = new String(flumeEvent.getBody().array());
            HashMap<String,String> map=new HashMap<String, String>();
            map.put("appName",appName);
            map.put("domain",domain);
            map.put("collectTime",collectTime);
            // The header sortedId is published under the key logId.
            map.put("logId",sortedId);
            map.put("ip",ip);
            map.put("source",bodyString);
            map.put("hostName",hostName);
            // The match ignores case, so ELOG-FALCON is also diverted to the falcon stream,
            // carrying only the body.
            if(appName.equalsIgnoreCase("elog-falcon")){
                collector.emit("FalconFilterBoltStream",new Values(bodyString));
            }else{
            collector.emit(new Values(appName,map));
            }
        } catch (Throwable t) {
            // The raw bytes go into the error log so undecodable messages can be traced.
            String s = messages == null ? null : new String(messages);
            log.error(String.format("AvroDeserializerBolt Error,message=%s", s), t);
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(new Fields("appName","MapMessage"));
        declarer.declareStream("FalconFilterBoltStream",new Fields("metrics"));
    }


    /**
     * 根据key获取到Header里面的value
     * @param header  do not assert not null
     * @param key     do not assert not null
     * @param defaultVal
     * @return
     */
    private String getValueFromFlumeHeader(Map<CharSequence, CharSequence> header,String key,String defaultVal) {
        // Every null or empty input path returns defaultVal, so callers get either a header value
        // or their chosen fallback.
        if (header == null || Strings.isNullOrEmpty(key) ) {
            return defaultVal;
        }
        // Avro map keys are Utf8 objects, and a String never equals a Utf8, so the key must be
        // wrapped for the lookup to find it.
        CharSequence charSequence = header.get(new Utf8(key));
        if (charSequence == null) {
            return defaultVal;
        }
        return charSequence.toString();
    }

}
