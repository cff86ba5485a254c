/*
 * One registered application. language is a LanguageDef, which also fixes the log levels the app
 * uses, and domain holds an ID.
 */
package com.garmevel.elog.core.api.entity;

import com.garmevel.elog.common.define.LanguageDef;

import lombok.Data;

@Data
public class BizApplication {

    private String id;

    /** 应用名称 */
    private String appName;

    /** 所属应用域ID */
    private String domain;

    /** 应用域名称, 仅查询时带出 */
    private String domainName;

    /** 应用语言 */
    private LanguageDef language;

    /** 日志文件路径, 多个以逗号分隔 */
    private String logFilePath;
}
