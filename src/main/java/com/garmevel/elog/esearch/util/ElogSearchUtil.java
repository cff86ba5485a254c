/*
 * Provides the Elasticsearch helpers used across this module. It lazily builds one process-wide
 * transport client from the search config and assembles index template mappings from log format
 * fields. It also loads index settings from YAML classpath resources and turns search alarms into
 * queries. The rest are small helpers for bulk requests, daily index names, Quartz job keys and
 * mapping types. The config and the reserved field list are read once, when the class initializes,
 * so every client and default mapping built later uses that same snapshot. Both mapping builders
 * hand each field to one shared per-field routine, so default and custom templates map a given
 * type the same way.
 */
package com.garmevel.elog.esearch.util;

import com.garmevel.elog.common.define.ComparisonDef;
import com.garmevel.elog.common.entity.BaseLogFormatField;
import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.common.util.ElogUtil;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.esearch.config.SearchConfigReader;
import com.garmevel.elog.esearch.config.subconfig.ElogSearchConfig;
import com.garmevel.elog.esearch.helper.ShrinkIpSelector;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElogSearchUtil {
    private static final Logger log = LoggerFactory.getLogger(ElogSearchUtil.class);
    public static final int DEFAULT_SEARCH_ALARM_COUNT = 30;
    public static final String INDEX_DAY_SEPARATOR = "-";
    public static final String ES_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * These are read once, during class initialization. If reading the config throws here, class
     * initialization fails and every later use of this class fails with it.
     */
    private static final ElogSearchConfig searchConfig = SearchConfigReader.config.getSearchConfig();
    private static final List<BaseLogFormatField> reservedFieldList = SearchConfigReader.config.getReservedFields();

    private final static Object lock = new Object();
    /**
     * It is volatile so that a thread which sees a non-null reference in getClient's unlocked
     * check also sees a fully constructed client.
     */
    private static volatile Client client;

    private final static Client createClient() {
        // With sniffing off, the client talks only to the listed addresses. ignore_cluster_name
        // lets it connect without a configured cluster name.
        Settings settings = Settings.builder()
                .put("client.transport.sniff", false)
                .put("client.transport.ignore_cluster_name", true)
                .build();

        TransportClient client = new PreBuiltTransportClient(settings);

        List<String> ips = searchConfig.getIps();
        int port = searchConfig.getPort();
        // A host that cannot be resolved is logged and skipped. The client is still returned with
        // whatever addresses did resolve, possibly none.
        for(String ip:ips){
            try {
                client.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(ip), port));
            } catch (UnknownHostException e) {
                log.warn("got an exception when adding host to elasticsearch client", e);
            }
        }

        return client;
    }

    public static final Client getClient(){
        // The unlocked check keeps the common path free of synchronization. The second check under
        // the lock stops two racing threads from each building a client.
        if(client == null){
            synchronized (lock){
                if(client == null){
                    client = createClient();
                }
            }
        }
        return client;
    }

    public static XContentBuilder createDefaultTemplateMapping() {
        XContentBuilder builder = null;
        try {
            // Produces {"elog":{"_all":{"enabled":false},"properties":{...}}}. The _all object is
            // closed inline, so the three endObject calls below close properties, elog and the
            // root.
            builder = XContentFactory.jsonBuilder()
                    .startObject()
                        .startObject("elog")
                        .startObject("_all").field("enabled",false).endObject()
                        .startObject("properties");
                        {
                            for(BaseLogFormatField formatField:reservedFieldList){
                                addSingleFieldToBuilder(builder,formatField);
                            }
                        }
            builder.endObject().endObject().endObject();
        } catch (IOException e) {
            log.error("build index error.", e);
        }

        return builder;
    }

    public static XContentBuilder createCustomTemplateMapping(List<? extends BaseLogFormatField> logFormatFieldList) {
        XContentBuilder builder = null;
        try {
            // Uses the same layout as the default mapping, but without the _all setting and with
            // the caller's fields instead of the reserved ones. An empty list yields an empty
            // properties object.
            builder = XContentFactory.jsonBuilder()
                    .startObject()
                    .startObject("elog")
                    .startObject("properties");
            for(BaseLogFormatField formatField:logFormatFieldList){
                addSingleFieldToBuilder(builder,formatField);
            }
            builder.endObject().endObject().endObject();
        } catch (IOException e) {
            log.error("build index error.", e);
        }

        return builder;
    }

    private static void addSingleFieldToBuilder(XContentBuilder builder, BaseLogFormatField formatField) throws IOException {
        String fieldType = formatField.getFieldType();
        builder.startObject(formatField.getFieldKey());
        // fieldType must be non-null, or equals throws. For "default", a field keyed msg becomes
        // {"msg":{"type":"text","fields":{"kw":{"type":"keyword","ignore_above":"32766"}}}}, so it
        // is searchable both as full text and as an exact value through msg.kw. Other types get
        // only their type, plus a format for date and ignore_above for keyword.
        if(fieldType.equals("default")){
            builder.field("type","text")
                    .startObject("fields")
                    .startObject("kw").field("type","keyword").field("ignore_above","32766")
                    .endObject()
                    .endObject();
        }else{
            builder.field("type",fieldType);
            // Date values must follow ES_DATE_FORMAT, shaped like yyyy-MM-dd HH:mm:ss; values in
            // other layouts fail to parse as this field.
            if(fieldType.equals("date")){
                builder.field("type",fieldType).field("format",ES_DATE_FORMAT);
            } else if(fieldType.equals("keyword")){
                builder.field("type",fieldType).field("ignore_above","32766");
            }
        }
        builder.endObject();
    }

    private static Settings getSetting(String streamName,InputStream inputStream) {
        try {
            // The resource name's .yaml suffix picks the YAML parser. Any read or parse
            // IOException is wrapped in ElogCommonException.
            return Settings.builder().loadFromStream(streamName,inputStream).build();
        } catch (IOException e) {
            throw new ElogCommonException(e);
        }
    }

    /**
     * The names passed to getSetting differ from the classpath resource names; what matters in
     * them is the .yaml suffix that selects the format.
     */
    public static Settings getIndexShrinkSetting(){
        return getSetting("indexShrinkSetting.yaml",getIndexShrinkSettingStream());
    }

    public static Settings getCdnIndexSetting(){
        return getSetting("cdnIndexSetting.yaml",getCdnIndexSettingStream());
    }

    public static Settings getIndexCreateSetting(){
        return getSetting("indexCreateSetting.yaml",getIndexCreateSettingStream());
    }

    public static final String appendDailyStr(String index) {
        // BASIC_ISO_DATE has no separators, so index "applog" becomes "applog-" followed by
        // yyyyMMdd for today in the JVM's default time zone.
        return index + INDEX_DAY_SEPARATOR + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    public static final QueryBuilder getQueryBuilderBySearchAlarm(SearchAlarm searchAlarm) {
        QueryBuilder queryBuilder = null;

        String fieldKey = searchAlarm.getFieldKey();
        String threshold = searchAlarm.getThreshold();
        ComparisonDef comparison = searchAlarm.getComparison();
        // A null comparison throws NullPointerException at the switch. An enum value with no case
        // here reaches default and throws ElogBizException.
        switch (comparison){
            case CONTAIN:
                // The threshold is lowercased before the exact-term match, so it can match tokens
                // of text fields analyzed by a lowercasing analyzer. A null threshold throws here.
                queryBuilder = QueryBuilders.termsQuery(fieldKey,threshold.toLowerCase());
                break;
            case GREAT_THAN:
                // Range bounds are passed as strings, and Elasticsearch parses them by the field's
                // mapped type. A date field therefore needs the threshold in ES_DATE_FORMAT, and a
                // numeric field needs a number string.
                queryBuilder = QueryBuilders.rangeQuery(fieldKey).gt(threshold);
                break;
            case LESS_THAN:
                queryBuilder = QueryBuilders.rangeQuery(fieldKey).lt(threshold);
                break;
            case LESS_THAN_EQUAL:
                queryBuilder = QueryBuilders.rangeQuery(fieldKey).lte(threshold);
                break;
            case GREAT_THAN_EQUAL:
                queryBuilder = QueryBuilders.rangeQuery(fieldKey).gte(threshold);
                break;
            case REGULAR_EXPRESSION:
                queryBuilder = QueryBuilders.regexpQuery(fieldKey,threshold);
                break;
            default:throw new ElogBizException("comparison not exist - " + comparison);
        }

        return queryBuilder;
    }

    public static final String escapeStringFromHtmlTag(String input) {
       // Escapes XML markup characters such as <, >, & and quotes, so the text is shown as text
       // and not read as tags.
       return StringEscapeUtils.escapeXml11(input);
    }

    public static final boolean bulkRequestHasAction(BulkRequest bulkRequest) {
        // Lets callers skip executing an empty bulk request, which Elasticsearch rejects with a
        // validation error.
        return bulkRequest.numberOfActions() > 0;
    }

    public static boolean logBulkFailure(BulkResponse response) {
        boolean hasFailures = response.hasFailures();
        if(hasFailures){
            // buildFailureMessage puts one failure per line; replacing the newlines with " - "
            // keeps the whole report on a single log line.
            log.error(response.buildFailureMessage().replaceAll("\\n"," - "));
        }

        return hasFailures;
    }

    public static final Settings.Builder getBlockWriteSetting(){
        return getBlockWriteSetting(ShrinkIpSelector.getShrinkIp());
    }

    /**
     * Prepares an index for the shrink API. Requiring _ip moves every shard to the node with that
     * IP, and zero replicas leaves one copy per shard there. Blocking writes makes the index
     * read-only, which shrinking requires.
     */
    public static final Settings.Builder getBlockWriteSetting(String ip){
        return Settings.builder().put("index.routing.allocation.require._ip", ip)
                .put("index.number_of_replicas", 0)
                .put("index.blocks.write", true);
    }

    public static final JobKey getJobKey(SearchAlarm searchAlarm) {
        // Quartz identifies a job by name plus group. Using the alarm name as name and the app
        // name as group lets two apps reuse an alarm name without clashing.
        return JobKey.jobKey(searchAlarm.getAlarmName(),searchAlarm.getAppName());
    }

    public static InputStream getIndexCreateSettingStream(){
        return ElogUtil.getClassPathResource("index-create-setting.yaml");
    }

    public static InputStream getCdnIndexSettingStream(){
        return ElogUtil.getClassPathResource("cdn-index-template-setting.yaml");
    }

    public static InputStream getIndexShrinkSettingStream(){
        return ElogUtil.getClassPathResource("index-shrink-setting.yaml");
    }

    public static String[] appendDefaultType(String[] types) {
        // Returns the same array when elog is already present, and otherwise a new array with elog
        // appended, e.g. {"access"} becomes {"access","elog"}. A null array yields {"elog"}.
        if(ArrayUtils.contains(types,"elog")){
            return types;
        }

        return ArrayUtils.add(types, "elog");
    }
}
