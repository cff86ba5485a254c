/*
 * Turns a serialized Flume Avro event from the "logByte" field into a flat map and emits it as
 * "singleMapLog". Event headers not in the configured discard list become "_"-prefixed entries.
 * The "_appName" header is required: it becomes "_es_index" and selects the log format from
 * logFormatMap. The format's mode decides how the body is parsed: regex groups or JSON keys map to
 * configured fields, while any other mode, or a parse failure, stores the raw body under "_log".
 * Formats are reloaded from the database through SyncDataManager, checked against a five-minute
 * timer on each tuple, and parse failures increment a JStorm counter.
 */
package bolt.logstore;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.jstorm.common.metric.AsmCounter;
import com.alibaba.jstorm.metric.MetricClient;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.entity.CommonLogFormatField;
import com.garmevel.elog.common.entity.CommonLogFormatHolder;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.esearch.config.SearchConfigReader;
import com.garmevel.elog.flume.serializer.FlumeAvroSerializer;

import config.ElogConfig;

import constant.JStormConstant;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.util.Utf8;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.flume.source.avro.AvroFlumeEvent;
import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spout.base.Timer;

import sync.SyncDataManager;

public class LogStructuredBolt extends BaseRichBolt {
    private static final Logger log = LoggerFactory.getLogger(LogStructuredBolt.class);
    private OutputCollector collector;
    /**
     * Keyed by the _appName value and replaced as a whole on reload; it is empty until a sync
     * returns formats, so until then every record takes the single-line path.
     */
    private transient Map<String, CommonLogFormatHolder> logFormatMap;
    private transient Timer logFormatTimer;
    /**
     * Set with five seconds; limits how often JSON parse failures are logged.
     */
    private transient Timer logUnmatchedLogTimer;
    private transient SyncDataManager syncDataManager;
    /**
     * Header names excluded from the output map, compared before the "_" prefix is added.
     */
    private transient List<String> discardFields;
    protected AsmCounter counter;

    private ElogConfig elogConfig;

    public LogStructuredBolt(ElogConfig elogConfig) {
        this.elogConfig = elogConfig;
    }

    @Override
    public void prepare(Map conf, TopologyContext context, OutputCollector collector) {

        MetricClient metricClient = new MetricClient(context);

        this.collector = collector;
        logFormatMap = Maps.newConcurrentMap();
        logFormatTimer = new Timer(0L, 5L, TimeUnit.MINUTES);
        logUnmatchedLogTimer = new Timer(0L, 5L, TimeUnit.SECONDS);
        syncDataManager = new SyncDataManager(
                elogConfig.getDb_driverUrl(), elogConfig.getDb_username(), elogConfig.getDb_password());
        discardFields = SearchConfigReader.config.getDiscardFields();

        counter = metricClient.registerCounter(JStormConstant.Metric.LOG_ANALYZE_FAIL_COUNT);

    }

    @Override
    public void execute(Tuple input) {
        try {
            updateData();
            byte[] record = (byte[])
                    input.getValueByField("logByte");

            Map<String, Object> logMap = convertToLogMap(record);
            // Records without an index name come back as null and are dropped without being
            // emitted.
            if (logMap != null && !logMap.isEmpty())
                collector.emit(new Values(logMap));
        } catch (Throwable throwable) {
            log.error("LogAnalyzeBolt.execute got an exception ", throwable);
        }
    }


    private void updateData() {
        if (logFormatTimer.isExpiredResetOnTrue()) {
            try {
                Map<String, CommonLogFormatHolder> logFormatMap = syncDataManager.syncLogFormat();
                // Only a non-empty result replaces the formats, so a failed or empty sync keeps
                // the previous ones.
                if (logFormatMap != null && !logFormatMap.isEmpty()) {
                    this.logFormatMap = logFormatMap;
                    log.info("logFormat reloaded");
                }
            } catch (Exception e) {
                log.error("reload logFormat got exception", e);
            }
        }
    }

    private Map<String, Object> convertToLogMap(byte[] record) {
        AvroFlumeEvent flumeEvent = FlumeAvroSerializer.deserialize(record);
        Map<String, Object> logMap = Maps.newHashMap();
        Map<CharSequence, CharSequence> flumeEventHeaders = flumeEvent.getHeaders();
        for (CharSequence keyChar : flumeEventHeaders.keySet()) {
            String flumeEventHeadKey = String.valueOf(keyChar);
            if (!discardFields.contains(flumeEventHeadKey)) {
                // Example: header "host" becomes "_host", while "_appName" keeps its name; a
                // header "appName" also becomes "_appName".
                String finalFieldKey = flumeEventHeadKey.startsWith("_") ? flumeEventHeadKey : "_" + flumeEventHeadKey;
                // The key is rewrapped as Utf8 because Utf8.equals only matches other Utf8
                // instances, so a String key would miss.
                logMap.put(finalFieldKey, String.valueOf(flumeEventHeaders.get(new Utf8(flumeEventHeadKey))));
            }
        }

        String logSource = new String(flumeEvent.getBody().array());

        String esIndex = validIndexCondition(logMap);
        if (!Strings.isNullOrEmpty(esIndex)) {
            CommonLogFormatHolder logFormat = logFormatMap.get(esIndex);
            // Runs before the mode handlers, so the fallback paths copy the already formatted
            // _collectTime into the time field.
            processCollectTime(logMap);
            if (logFormat == null) {
                doWithSingleLineLogMode(logMap, logSource);
            } else {
                switch (logFormat.getLogMode()) {
                    case REGEX:
                        doWithRegexLogMode(logMap, logFormat, logSource);
                        break;
                    case SINGLE_LINE:
                        doWithSingleLineLogMode(logMap, logSource);
                        break;
                    case JSON:
                        doWithJsonLogMode(logFormat, logMap, logSource);
                        break;
                    default:
                        doWithSingleLineLogMode(logMap, logSource);
                }
            }
            return logMap;
        } else {
            return null;
        }
    }

    private String validIndexCondition(Map<String, Object> logMap) {
        // Removing _appName keeps it out of the output; every value put so far came from
        // String.valueOf, so the cast holds. Example: appName "orders" yields _es_index "orders"
        // and the format key "orders".
        String esIndex = (String) logMap.remove("_appName");
        if (Strings.isNullOrEmpty(esIndex)) {
            log.warn("cannot find esIndex from log ... discard it...");
            return null;
        } else {
            logMap.put("_es_index", esIndex);
            return esIndex;
        }
    }

    private void doWithJsonLogMode(CommonLogFormatHolder formatHolder, Map<String, Object> logMap, String logSource) {
        Map<Integer, CommonLogFormatField> fieldMap = formatHolder.getFieldMap();
        String appName = formatHolder.getAppName();
        try {
            Map logSourceMap = JSON.parseObject(logSource, Map.class);
            // A null parse result is turned into a JSONException so it takes the same fallback as
            // malformed input.
            if (logSourceMap == null)
                throw new JSONException("empty log source");
            for (CommonLogFormatField formatField : fieldMap.values()) {
                // A configured key missing from the JSON yields null, which addFieldToLogMap then
                // skips.
                Object fieldValue = logSourceMap.get(formatField.getFieldKey());
                String timeField = formatHolder.getTimeField();
                fieldValue = correctFieldValue(appName, fieldValue, formatField);

                if (!Strings.isNullOrEmpty(timeField) && timeField.equals(formatField.getFieldKey())) {
                    formatAssignTimeField(logMap, formatField.getFieldKey(), fieldValue, formatHolder.getTimeZone(), formatHolder.getTimeFormat());
                } else
                    addFieldToLogMap(formatField.getFieldKey(), fieldValue, logMap);

            }
        } catch (JSONException e) {
            counter.update(1);
            // Warnings are limited to one per timer period, but every failure still counts.
            if (logUnmatchedLogTimer.isExpiredResetOnTrue()) {
                //shrink logSource
                log.warn("parseString to map got JSONException, appName [{}], logSource [{}]",
                        appName, shortLogSourceToLog(logSource));
            }
            // Fallback: the raw body goes to _log and the configured time field receives the
            // formatted _collectTime.
            doWithSingleLineLogMode(logMap, logSource, formatHolder.getTimeField());
        }
    }

    private String shortLogSourceToLog(String logSource) {
        long totalLogSize = logSource.length();
        // Example: a 400-character source logs its first 150 characters followed by "... 250
        // length log ignored".
        return logSource.length() > 150 ?
                logSource.substring(0, 150) + "... " + (totalLogSize - 150) + " length log ignored" : logSource;
    }

    private void addFieldToLogMap(String fieldKey, Object fieldValue, Map<String, Object> logMap) {
        // Null values, empty keys and values whose text is empty are skipped, so empty regex
        // groups and absent JSON keys leave no field; a null timeField makes the time copy a
        // no-op.
        if (fieldValue == null || Strings.isNullOrEmpty(fieldKey) || Strings.isNullOrEmpty(fieldValue.toString())) {
            return;
        }
        logMap.put(fieldKey, fieldValue);
    }

    private void doWithSingleLineLogMode(Map<String, Object> logMap, String logSource, String timeField) {
        //use _collectTime as timeField's value
        addFieldToLogMap(timeField, logMap.get("_collectTime"), logMap);
        doWithSingleLineLogMode(logMap, logSource);
    }

    private void doWithSingleLineLogMode(Map<String, Object> logMap, String logSource) {
        addFieldToLogMap("_log", logSource, logMap);
    }

    private void processCollectTime(Map<String, Object> logMap) {
        String collectTime = (String) logMap.remove("_collectTime");
        if (!Strings.isNullOrEmpty(collectTime)) {
            // _collectTime is epoch seconds, and multiplying by 1000 gives the milliseconds
            // formatUTC expects, e.g. "60" becomes 60000. A non-numeric value throws, and execute
            // then drops the record.
            String timeStr = findDateString(Long.parseLong(collectTime) * 1000);
            addFieldToLogMap("_collectTime", timeStr, logMap);
        }
    }

    private String findDateString(Long timeLong) {
        return DateFormatUtils.formatUTC(timeLong, "yyyy-MM-dd HH:mm:ss");
    }


    private void doWithRegexLogMode(Map<String, Object> logMap, CommonLogFormatHolder formatHolder, String logSource) {
        String regularExp = formatHolder.getRegularExp();
        // The pattern is compiled on every record, and matches() requires the whole body to match,
        // not a substring.
        Matcher matcher = Pattern.compile(regularExp).matcher(logSource); // 编译 指令
        String appName = formatHolder.getAppName();
        String timeField = formatHolder.getTimeField();
        if (matcher.matches()) {
            Map<Integer, CommonLogFormatField> fieldMap = formatHolder.getFieldMap();
            int groupCount = matcher.groupCount();
            for (int i = 1; i <= groupCount; i++) {
                Object fieldValue = matcher.group(i);
                // Groups are 1-based but the field map is keyed from 0, so group 1 pairs with
                // field 0 and group 2 with field 1.
                CommonLogFormatField tmpField = fieldMap.get(i - 1);
                fieldValue = correctFieldValue(appName, fieldValue, tmpField);

                String fieldKey = tmpField.getFieldKey();
                if (!Strings.isNullOrEmpty(timeField) && timeField.equals(fieldKey))
                    formatAssignTimeField(logMap, timeField, fieldValue, formatHolder.getTimeZone(), formatHolder.getTimeFormat());
                else
                    addFieldToLogMap(fieldKey, fieldValue, logMap);
            }
        } else {
            // Mismatched records are still emitted, with the raw body in _log; unlike the JSON
            // path, each mismatch is logged.
            doWithSingleLineLogMode(logMap, logSource, formatHolder.getTimeField());
            log.warn("log unmatched, appName [{}], regularExpression [{}] \nlogSource [{}] ",
                    appName, regularExp, shortLogSourceToLog(logSource));
            counter.update(1);
        }
    }

    private Object correctFieldValue(String appName, Object fieldValue, CommonLogFormatField tmpField) {
        // The value is returned unchanged, still as text, when it parses for a long or double
        // field type or when the type is anything else; parsing here only validates.
        if (fieldValue == null || Strings.isNullOrEmpty(fieldValue.toString()))
            return fieldValue;
        try {
            String fieldStringValue = String.valueOf(fieldValue);
            switch (tmpField.getFieldType()) {
                case "long":
                    Long.parseLong(fieldStringValue);
                    break;
                case "double":
                    Double.parseDouble(fieldStringValue);
                    break;
            }
            return fieldValue;
        } catch (NumberFormatException e) {
            log.error("appName [{}] fieldKey [{}], fieldValue [{}], fieldType [{}], logFormatId [{}]",
                    appName, tmpField.getFieldKey(), fieldValue, tmpField.getFieldType(), tmpField.getLogFormatId());
            // Invalid numbers are replaced by "0"; for example, "12a" in a long field is stored as
            // "0".
            return "0";
        }
    }

    private void formatAssignTimeField(Map<String, Object> logMap, String timeField, Object timeValue, String timeZone, String timeFormatPattern) {
        String timeFieldStr = String.valueOf(timeValue);
        try {
            // The result of DateUtil.getFormatTime is used as epoch milliseconds and rewritten in
            // UTC as yyyy-MM-dd HH:mm:ss; on any exception the time field is left out.
            addFieldToLogMap(timeField, findDateString(DateUtil.getFormatTime(timeFormatPattern, timeFieldStr, timeZone)), logMap);
        } catch (Exception e) {
            log.error("parse timeField failed , timeValue [{}], timeZone [{}], timeFormat [{}], esIndex [{}]",
                    timeValue, timeZone, timeFormatPattern, logMap.get("_es_index"));
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        // Matches the field name both indexing bolts read the log map from.
        declarer.declare(new Fields("singleMapLog"));
    }
}
