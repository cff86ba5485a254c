-- elog schema (MariaDB). Load: mariadb -h127.0.0.1 -uroot < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS elog;
USE elog;

CREATE TABLE IF NOT EXISTS log_collect_config (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    topic VARCHAR(128),
    logFormatId VARCHAR(64),
    available TINYINT(1) DEFAULT 1
);

CREATE TABLE IF NOT EXISTS log_format (
    id VARCHAR(64) PRIMARY KEY,
    regularExp TEXT,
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
    queueName VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS alarm_rule (
    id VARCHAR(64) PRIMARY KEY,
    appName VARCHAR(128),
    alarmName VARCHAR(512),
    alarmType VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS alarm_time_rule (
    id VARCHAR(64) PRIMARY KEY,
    alarmRuleId VARCHAR(64),
    alarmTriggerThreshold INT,
    alarmTriggerThresholdTime INT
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
    rtx VARCHAR(128),
    weixin VARCHAR(128)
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
