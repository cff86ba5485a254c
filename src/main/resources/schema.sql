-- elog schema (MariaDB). Load: mariadb -h127.0.0.1 -uroot < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS elog;
USE elog;

CREATE TABLE IF NOT EXISTS log_collect_config (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    topic VARCHAR(128),
    logFormatId VARCHAR(64),
    available TINYINT(1) DEFAULT 1,
    retentionDay INT
);

CREATE TABLE IF NOT EXISTS log_format (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(128),
    logSample TEXT,
    regularExp TEXT,
    newLineRegularExp TEXT,
    description VARCHAR(1024),
    logMode VARCHAR(32),
    useCollectTime TINYINT(1) DEFAULT 0,
    timeFormat VARCHAR(64),
    timeZone VARCHAR(64),
    timeField VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS log_format_field (
    id VARCHAR(64) PRIMARY KEY,
    logFormatId VARCHAR(64),
    sortNum INT,
    fieldKey VARCHAR(128),
    fieldType VARCHAR(32),
    logFragment TEXT
);

CREATE TABLE IF NOT EXISTS biz_log_filter_rule (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    expression VARCHAR(1024),
    queueName VARCHAR(128),
    updateTime DATETIME
);

CREATE TABLE IF NOT EXISTS alarm_rule (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    alarmName VARCHAR(512),
    alarmType VARCHAR(32),
    alarmTriggerThreshold INT,
    alarmTriggerThresholdTime INT,
    repeatAlarmExpireTime INT,
    maxAlarmTimesInExpireTimes INT,
    description VARCHAR(1024),
    logLevels VARCHAR(256),
    rmsAlarmId VARCHAR(64),
    warningFlag TINYINT
);

CREATE TABLE IF NOT EXISTS alarm_time_rule (
    id VARCHAR(64) PRIMARY KEY,
    alarmRuleId VARCHAR(64),
    alarmTriggerThreshold INT,
    alarmTriggerThresholdTime INT
);

CREATE TABLE IF NOT EXISTS falcon_group_to_host (
    id VARCHAR(64) PRIMARY KEY,
    endpoint VARCHAR(255),
    groupId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS falcon_template (
    id VARCHAR(64) PRIMARY KEY,
    parentId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS falcon_group_to_template (
    id VARCHAR(64) PRIMARY KEY,
    groupId VARCHAR(64),
    tplId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS falcon_alarm_strategy (
    id VARCHAR(64) PRIMARY KEY,
    tplId VARCHAR(64),
    metrics VARCHAR(255),
    tags VARCHAR(255),
    func VARCHAR(64),
    op VARCHAR(8),
    rightValue VARCHAR(64),
    priority INT
);

CREATE TABLE IF NOT EXISTS biz_application (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    domain VARCHAR(64),
    language VARCHAR(32),
    logFilePath VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS biz_app_domain (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS user (
    id VARCHAR(64) PRIMARY KEY,
    username VARCHAR(128),
    password VARCHAR(64),
    role VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS user_to_domain (
    id VARCHAR(64) PRIMARY KEY,
    userId VARCHAR(64),
    domainId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS alarm_account (
    id VARCHAR(64) PRIMARY KEY,
    accountName VARCHAR(128),
    rtx VARCHAR(128),
    email VARCHAR(128),
    weixin VARCHAR(128),
    tel VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS alarm_account_to_group (
    id VARCHAR(64) PRIMARY KEY,
    accountId VARCHAR(64),
    groupId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS alarm_account_group (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(128)
);

-- the built-in group (CommonConstants.defaultAlarmGroupId), which cannot be deleted
INSERT IGNORE INTO alarm_account_group (id, name) VALUES ('8aa8860d5b703969015b799efac50043', 'elog');

CREATE TABLE IF NOT EXISTS alarm_rule_to_group (
    id VARCHAR(64) PRIMARY KEY,
    ruleId VARCHAR(64),
    groupId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS alarm_rule_to_account (
    id VARCHAR(64) PRIMARY KEY,
    ruleId VARCHAR(64),
    accountId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS search_alarm (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    alarmName VARCHAR(256),
    description VARCHAR(1024),
    alarmInterval INT,
    dateRange INT,
    fieldKey VARCHAR(128),
    comparison VARCHAR(32),
    threshold VARCHAR(512),
    triggerCount INT,
    lastExecuteTime DATETIME,
    lastExecuteResult VARCHAR(64),
    cmsAlarmId VARCHAR(1024),
    rmsAlarmId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS alarm_record (
    id VARCHAR(64) PRIMARY KEY,
    logIdList TEXT,
    alarmTime DATETIME,
    appName VARCHAR(128),
    alarmRuleId VARCHAR(64),
    alarmType VARCHAR(32),
    logType VARCHAR(256)
);

CREATE TABLE IF NOT EXISTS flume_monitor (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    domain VARCHAR(128),
    ip VARCHAR(64),
    hostName VARCHAR(256)
);

CREATE TABLE IF NOT EXISTS flume_error_log (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    ip VARCHAR(64),
    errorMsg TEXT,
    createTime DATETIME
);

CREATE TABLE IF NOT EXISTS monitor_config (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    name VARCHAR(128),
    content TEXT
);

CREATE TABLE IF NOT EXISTS os_builtin_metrics (
    id VARCHAR(64) PRIMARY KEY,
    metric VARCHAR(128),
    description VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS rms_alarm_config (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(128),
    rmsProjectCode VARCHAR(128),
    rmsPointCode VARCHAR(128),
    rmsErrorCode VARCHAR(128),
    rmsLevel VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS rollover_task_record (
    srcRolloverIndex VARCHAR(255) PRIMARY KEY,
    esIndex VARCHAR(255),
    rolloverIndex VARCHAR(255),
    blockWrite VARCHAR(255),
    shrinkIndex VARCHAR(255),
    moveAlias VARCHAR(255),
    deleteIndex VARCHAR(255),
    forceMerge VARCHAR(255),
    recoverReplicas VARCHAR(255),
    createTime DATETIME,
    lastUpdateTime DATETIME
);

CREATE TABLE IF NOT EXISTS search_history (
    id VARCHAR(64) PRIMARY KEY,
    userId VARCHAR(64),
    search VARCHAR(2048),
    createTime DATETIME
);

CREATE TABLE IF NOT EXISTS base_entity (
    id VARCHAR(64) PRIMARY KEY
);
