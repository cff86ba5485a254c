/*
 * Loads alarm and log-collection settings from a relational database and reshapes the rows into
 * lookup structures: log filter rules, app names, alarm recipients, alarm rules with their time
 * rules, Falcon host/group/template/strategy maps, log formats with their fields, and topics.
 * Every query path first checks sourceDefine and, if it is null, builds it from the ConfigReader
 * db.* keys before asking DbManager for a connection. Most public sync methods catch any failure,
 * log it and return an empty collection, while syncBizLogFilter returns null. The log-format,
 * field and topic syncs let query errors propagate but close the connection they opened in a
 * finally block.
 */
package sync;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.db.DBSourceDefine;
import com.garmevel.elog.common.db.DbManager;
import com.garmevel.elog.common.db.ResultObjectBuilder;
import com.garmevel.elog.common.entity.AlarmRule;
import com.garmevel.elog.common.entity.AlarmTimeRule;
import com.garmevel.elog.common.entity.BizLogFilterRule;
import com.garmevel.elog.common.entity.CommonLogCollectConfig;
import com.garmevel.elog.common.entity.CommonLogFormat;
import com.garmevel.elog.common.entity.CommonLogFormatField;
import com.garmevel.elog.common.entity.CommonLogFormatHolder;
import com.garmevel.elog.common.entity.FalconAlarmStrategy;
import com.garmevel.elog.common.entity.FalconGroup2Host;
import com.garmevel.elog.common.entity.FalconTemplate;

import domain.AlarmAccount;
import domain.BizApp;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDataManager implements Serializable {
    
    private static final Logger log = LoggerFactory.getLogger(SyncDataManager.class);
    
    /**
     * Connection settings used for every query; set by either constructor and otherwise created
     * lazily by init() on first use.
     */
    private DBSourceDefine sourceDefine;
    
    /**
     * Only set by the ConfigReader constructor; init() reads db.username, db.password and
     * db.driverUrl from it.
     */
    private ConfigReader configReader;
    
    /**
     * 公共日志（或日志采集）的查询SQL语句
     */
    private static final String logFormatSql = "SELECT collect.appName, collect.topic, collect.logFormatId id, "
        + "format.regularExp, format.logMode, format.useCollectTime, format.timeFormat, format.timeZone, "
        + "format.timeField from log_collect_config collect LEFT JOIN log_format format ON "
        + "collect.logFormatId = format.id;";
    
    /**
     * Builds sourceDefine eagerly from the config keys, so later lazy checks find it set.
     */
    public SyncDataManager(ConfigReader configReader) {
        this.configReader = configReader;
        init();
    }
    
    /**
     * configReader stays null here; sourceDefine is set at once, so the lazy init() checks do not
     * call the config-based init().
     */
    public SyncDataManager(String driverUrl, String username, String password) {
        init(driverUrl, username, password);
    }
    
    /**
     * Groups rules by appName, keeping database order within each app: rows (a,r1),(b,r2),(a,r3)
     * give {a:[r1,r3], b:[r2]}. Unlike the other syncs it returns null, not an empty map, when the
     * query throws or yields null, so callers must check for null.
     */
    public synchronized Map<String, List<BizLogFilterRule>> syncBizLogFilter() {
        Map<String, List<BizLogFilterRule>> logFilterMap = Maps.newHashMap();
        
        List<BizLogFilterRule> logFilterList;
        try {
            logFilterList = queryFilterFromDb();
        } catch (Throwable throwable) {
            log.error("db error", throwable);
            return null;
        }

        if (logFilterList == null) {
            return null;
        }

        for (BizLogFilterRule rule: logFilterList) {
            String appName = rule.getAppName();
            if (!logFilterMap.containsKey(appName)) {
                logFilterMap.put(appName, Lists.newArrayList());
            }
            logFilterMap.get(appName).add(rule);
        }
        return logFilterMap;
    }
    
    /**
     * A failed query gives an empty list; a null or empty result also gives an empty list through
     * toBizName.
     */
    public List<String> syncBizAppName() {
        ArrayList<BizApp> bizApps = null;
        
        try {
            bizApps = queryAppFromDb();
        } catch (Throwable throwable) {
            log.error("db error", throwable);
            return Lists.newArrayList();
        }
        return toBizName(bizApps);
    }

    /**
     * The group name is escaped before it is put into the SQL text; a failure gives an empty list.
     */
    public List<AlarmAccount> syncAlarmUser(String groupName) {
        try {
            return queryAlarmUserFromDb(groupName);
        } catch (Throwable throwable) {
            log.error("db error", throwable);
            return Lists.newArrayList();
        }
    }
    
    /**
     * 获取告警规则
     *
     * @return Map的key是appName，value是该appName下的告警规则
     */
    public Map<String, List<AlarmRule>> syncAlarmRules() {
        // Indexes only aggregate-trigger rules by id, so time rules can attach only to those
        // rules.
        Map<String, AlarmRule> alarmRuleMap = Maps.newHashMap();
        
        List<AlarmRule> alarmRules;
        try {
            alarmRules = queryRulesFromDb();
            List<AlarmTimeRule> alarmTimeRuleList = queryAlarmTimeRulesFromDb();
            
            // 将聚合告警的规则放入map
            alarmRules.stream().filter(p -> p.isAggregateTrigger()).forEach(c -> alarmRuleMap.put(c.getId(), c));
            
            // 关联告警时间规则，暂时只支持聚合告警的时间规则
            for (AlarmTimeRule alarmTimeRule: alarmTimeRuleList) {
                // Time rules whose alarmRuleId matches no aggregate rule are dropped.
                if (alarmRuleMap.containsKey(alarmTimeRule.getAlarmRuleId())) {
                    AlarmRule alarmRule = alarmRuleMap.get(alarmTimeRule.getAlarmRuleId());
                    // The list is created on first use, so rules with no time rule keep whatever
                    // list value they were built with.
                    if (alarmRule.getAlarmTimeRuleList() == null) {
                        alarmRule.setAlarmTimeRuleList(Lists.newArrayList());
                    }
                    alarmRule.getAlarmTimeRuleList().add(alarmTimeRule);
                }
            }
        } catch (Throwable throwable) {
            // A failure in either query discards any partial work and yields an empty map.
            log.error("db error", throwable);
            return Maps.newHashMap();
        }
        
        Map<String, List<AlarmRule>> map = new HashMap<>();
        if (alarmRules == null || alarmRules.size() == 0) {
            return map;
        }
        // Groups every rule, aggregate or not, by appName; aggregate rules are the same objects
        // placed in alarmRuleMap, so they carry the attached time rules.
        for (AlarmRule rule: alarmRules) {
            if (!map.containsKey(rule.getAppName())) {
                map.put(rule.getAppName(), new ArrayList<>());
            }
            map.get(rule.getAppName()).add(rule);
        }
        
        return map;
    }
    
    /**
     * Falcon endpoint -> its host group. Like the other falcon syncs, a failed query gives an
     * empty map.
     */
    public Map<String, FalconGroup2Host> syncFalconHost2Group() {
        // Each endpoint maps to its groupId; if an endpoint appears in several rows, the last row
        // read wins.
        return queryFalconMap("select * from falcon_group_to_host", "endpoint",
            rs -> new FalconGroup2Host(rs.getString("groupId")));
    }

    /** Falcon host group -> the template bound to it. */
    public Map<String, FalconTemplate> syncFalconGroup2Template() {
        // The join gives each group id the template bound to it; with several templates per group
        // the last row read wins.
        return queryFalconMap("select g.groupId, t.id, t.parentId from falcon_group_to_template g "
            + "join falcon_template t on g.tplId = t.id", "groupId", FALCON_TEMPLATE_BUILDER);
    }

    /** Falcon template id -> the template, which names its parent. */
    public Map<String, FalconTemplate> syncFalconTemplate() {
        return queryFalconMap("select * from falcon_template", "id", FALCON_TEMPLATE_BUILDER);
    }

    /** Falcon template id -> its alarm strategies. */
    public Map<String, List<FalconAlarmStrategy>> syncFalconAlarmStrategy() {
        Map<String, List<FalconAlarmStrategy>> map = Maps.newHashMap();
        // Strategies are first keyed by their own id through queryFalconMap, then regrouped by
        // tplId, so a template with strategies s1 and s2 gets [s1, s2]; a failed query leaves the
        // result empty.
        for (FalconAlarmStrategy strategy : queryFalconMap("select * from falcon_alarm_strategy", "id",
            rs -> new FalconAlarmStrategy(rs.getString("id"), rs.getString("tplId"), rs.getString("metrics"),
                rs.getString("tags"), rs.getString("func"), rs.getString("op"), rs.getString("rightValue"),
                rs.getInt("priority"))).values()) {
            map.computeIfAbsent(strategy.getTplId(), k -> Lists.newArrayList()).add(strategy);
        }
        return map;
    }

    /**
     * Shared by both template syncs; reads only the id and parentId columns.
     */
    private static final ResultObjectBuilder<FalconTemplate> FALCON_TEMPLATE_BUILDER =
        rs -> new FalconTemplate(rs.getString("id"), rs.getString("parentId"));

    /**
     * Runs sql and maps the value of keyColumn to the row's object; empty when the query fails.
     */
    private <T> Map<String, T> queryFalconMap(String sql, String keyColumn, ResultObjectBuilder<T> builder) {
        Map<String, T> map = Maps.newHashMap();
        try {
            if (sourceDefine == null) {
                init();
            }
            // The row callback puts each row into map as a side effect, keyed by the keyColumn
            // value; a repeated key overwrites the earlier row, and the value returned by
            // executeQueryObjectList is not used.
            DbManager.instance().executeQueryObjectList(sql, rs -> map.put(rs.getString(keyColumn), builder.build(rs)),
                DbManager.getConnection(sourceDefine));
        } catch (Throwable throwable) {
            log.error("db error", throwable);
            // Returns a fresh empty map rather than the partly filled one.
            return Maps.newHashMap();
        }
        return map;
    }

    private List<BizLogFilterRule> queryFilterFromDb() {
        
        if (sourceDefine == null) {
            init();
        }
        
        Connection connection = DbManager.getConnection(sourceDefine);
        String sql = "select * from biz_log_filter_rule;";
        
        return DbManager.instance()
            .executeQueryObjectList(sql, BizLogFilterRule.Builder, connection);
    }
    
    private List<AlarmRule> queryRulesFromDb() {
        
        if (sourceDefine == null) {
            init();
        }
        
        Connection connection = DbManager.getConnection(sourceDefine);
        String sql = "select * from alarm_rule;";
        
        return DbManager.instance().executeQueryObjectList(sql, AlarmRule.Builder, connection);
    }
    
    private List<AlarmTimeRule> queryAlarmTimeRulesFromDb() {

        if (sourceDefine == null) {
            init();
        }
        
        Connection connection = DbManager.getConnection(sourceDefine);
        String sql = "select * from alarm_time_rule;";

        return DbManager.instance().executeQueryObjectList(sql, AlarmTimeRule.Builder, connection);
    }

    private ArrayList<BizApp> queryAppFromDb() {
        if (sourceDefine == null) {
            init();
        }
        Connection connection = DbManager.getConnection(sourceDefine);
        String sql = "select id,appName from biz_application";
        return DbManager.instance().executeQueryObjectList(sql, BizApp.BUILDER, connection);
    }

    private ArrayList<AlarmAccount> queryAlarmUserFromDb(String groupName) {
        if (sourceDefine == null) {
            init();
        }
        Connection connection = DbManager.getConnection(sourceDefine);
        // Joins accounts to groups through alarm_account_to_group and keeps only members of the
        // named group.
        String sql = "select * from alarm_account,alarm_account_to_group,alarm_account_group where "
                + "alarm_account_to_group.accountId = alarm_account.id and alarm_account_to_group.groupId = "
                + "alarm_account_group.id and alarm_account_group.name = '" + escapeSql(groupName) + "'";
        return DbManager.instance().executeQueryObjectList(sql, AlarmAccount.BUILDER, connection);
    }

    /**
     * 转义拼接到SQL字符串常量中的值
     */
    private static String escapeSql(String value) {
        // A null value stays null, and string concatenation then puts the text null between the
        // quotes.
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes so the value stays inside a quoted SQL literal:
        // O'Brien becomes O''Brien and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the app names in row order; a null or empty input gives an empty list.
     */
    private List<String> toBizName(ArrayList<BizApp> bizApps) {
        List<String> list = new ArrayList<>();
        if (bizApps == null || bizApps.size() == 0) {
            return list;
        }
        for (BizApp b: bizApps) {
            list.add(b.getAppName());
        }
        return list;
    }
    
    private void init(String driverUrl, String user, String password) {
        sourceDefine = new DBSourceDefine(driverUrl, user, password);
        log.info("SyncDataManager init " + sourceDefine.toString());
    }
    
    private void init() {
        String user = configReader.getStringValue("db.username");
        String password = configReader.getStringValue("db.password");
        String driverUrl = configReader.getStringValue("db.driverUrl");
        sourceDefine = new DBSourceDefine(driverUrl, user, password);
        log.info("SyncDataManager init " + sourceDefine.toString());
    }
    
    public Map<String, CommonLogFormatHolder> syncLogFormat() {
        return queryLogFormatFromDB();
    }
    
    private Map<String, CommonLogFormatHolder> queryLogFormatFromDB() {
        Map<String, CommonLogFormatHolder> logFormatHolderMap = Maps.newHashMap();
        
        if (sourceDefine == null) {
            init();
        }
        
        // One connection serves the format query and every per-format field query, which is why
        // the WithoutCloseConn variants are used; it is closed once in finally.
        Connection connection = DbManager.getConnection(sourceDefine);
        try {
            List<CommonLogFormat> commonLogFormatList = DbManager.instance().executeQueryObjectListWithoutCloseConn(
                logFormatSql, CommonLogFormat.Builder, connection);
            
            for (CommonLogFormat commonLogFormat: commonLogFormatList) {
                String logFormatId = commonLogFormat.getId();
                // Collect configs with no logFormatId have no format to load and are skipped.
                if (Strings.isNullOrEmpty(logFormatId)) {
                    continue;
                }
                
                String logFormatFieldSql = "select * from log_format_field where logFormatId = '"
                    + escapeSql(logFormatId) + "'";
                List<CommonLogFormatField> commonLogFormatFieldList = DbManager.instance()
                    .executeQueryObjectListWithoutCloseConn(logFormatFieldSql, CommonLogFormatField.Builder,
                        connection);
                // Formats with no fields are left out of the result entirely.
                if (commonLogFormatFieldList == null || commonLogFormatFieldList.isEmpty()) {
                    continue;
                }
                
                Map<Integer, CommonLogFormatField> fieldMap = Maps.newHashMap();
                for (CommonLogFormatField formatField: commonLogFormatFieldList) {
                    // Fields are keyed by sortNum; two fields with the same sortNum keep only the
                    // later one.
                    fieldMap.put(formatField.getSortNum(), formatField);
                }
                // Keyed by appName, so a later collect config for the same app replaces the
                // earlier one.
                logFormatHolderMap.put(commonLogFormat.getAppName(),
                    new CommonLogFormatHolder(commonLogFormat, fieldMap));
            }
            
        } finally {
            // A failure while closing is ignored, so the result or the query exception still
            // reaches the caller.
            try {
                connection.close();
                
            } catch (SQLException e) {
                
            }
        }
        
        return logFormatHolderMap;
    }
    
    /**
     * Same walk as queryLogFormatFromDB, but keeps each app's field list as returned, even when it
     * is empty or null, instead of skipping it.
     */
    public Map<String, List<CommonLogFormatField>> syncFieldForIndex() {
        Map<String, List<CommonLogFormatField>> logFormatMap = Maps.newHashMap();
        if (sourceDefine == null) {
            init();
        }
        
        Connection connection = DbManager.getConnection(sourceDefine);
        try {
            List<CommonLogFormat> commonLogFormatList = DbManager.instance().executeQueryObjectListWithoutCloseConn(
                logFormatSql, CommonLogFormat.Builder, connection);
            
            for (CommonLogFormat commonLogFormat: commonLogFormatList) {
                String logFormatId = commonLogFormat.getId();
                if (Strings.isNullOrEmpty(logFormatId)) {
                    continue;
                }
                
                String logFormatFieldSql = "select * from log_format_field where logFormatId = '"
                    + escapeSql(logFormatId) + "'";
                List<CommonLogFormatField> commonLogFormatFieldList = DbManager.instance()
                    .executeQueryObjectListWithoutCloseConn(logFormatFieldSql, CommonLogFormatField.Builder,
                        connection);
                logFormatMap.put(commonLogFormat.getAppName(), commonLogFormatFieldList);
            }
            
        } finally {
            try {
                connection.close();
                
            } catch (SQLException e) {
                
            }
        }
        
        return logFormatMap;
        
    }
    
    public Set<String> syncTopic() {
        Set<String> topicList = Sets.newHashSet();
        
        if (sourceDefine == null) {
            init();
        }
        
        Connection connection = DbManager.getConnection(sourceDefine);
        // syncBizAppName gets its own connection and returns an empty list on failure, so the
        // topic set then holds only the available collect-config topics.
        List<String> appNames = syncBizAppName();
        
        try {
            List<CommonLogCollectConfig> commonLogCollectConfigList = syncLogCollectConfig(connection);
            for (CommonLogCollectConfig collectConfig: commonLogCollectConfigList) {
                // An unavailable config removes the app name equal to its topic: apps [a,b] with
                // configs {a unavailable, c available} give {c, b}. List.remove drops only the
                // first matching name.
                if (!collectConfig.isAvailable()) {
                    appNames.remove(collectConfig.getTopic());
                    continue;
                }
                topicList.add(collectConfig.getTopic());
            }
        } finally {
            try {
                // The close failure is logged here, while the other close blocks in this class
                // ignore it.
                connection.close();
            } catch (SQLException e) {
                log.error("", e);
            }
        }
        
        for (String appName: appNames) {
            topicList.add(appName);
        }
        
        return topicList;
    }
    
    /**
     * Uses the caller's connection and leaves it open; the caller closes it.
     */
    private List<CommonLogCollectConfig> syncLogCollectConfig(Connection connection) {
        String sql = "SELECT topic, logFormatId, available from log_collect_config";
        return DbManager.instance()
            .executeQueryObjectListWithoutCloseConn(sql, CommonLogCollectConfig.Builder, connection);
    }
}
