/*
 * Collect settings of one app, plus the index alias and retention period its indices get.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

/**
 * 应用的日志收集配置
 */

@Data
public class LogCollectConfig {

    /**
     * 未配置保留天数时的默认值
     */
    public static final int DEFAULT_RETENTION_DAY = 7;

    private String id;

    /** 应用名称, 也是其索引的读别名 */
    private String appName;

    /** kafka topic */
    private String topic;

    /** 日志格式ID */
    private String logFormatId;

    /** 是否启用 */
    private boolean available;

    /** 索引保留天数 */
    private Integer retentionDay;

    /**
     * The app's indices are read through the alias named after the app.
     */
    public String fetchIndex() {
        return this.appName;
    }

    public int fetchRetentionDay() {
        // A null retention falls back to 7 days; a stored 30 is returned as is.
        return this.retentionDay == null ? DEFAULT_RETENTION_DAY : this.retentionDay;
    }

}
