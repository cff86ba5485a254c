/*
 * Describes how one kind of log is parsed, with a sample, a matching regex, a mode and a new-line
 * regex for multi-line logs, and resolves each entry's base time field and time zone.
 */
package com.garmevel.elog.core.api.entity;

import com.garmevel.elog.common.define.LogModeDef;
import com.garmevel.elog.common.util.ElogUtil;
import lombok.Data;

import java.time.ZoneId;

/**
 * log的格式
 */

@Data
public class LogFormat {

    /**
     * 格式ID
     */
    private String id;

    /**
     * 格式名称
     */
    private String name;

    /**
     * log的格式
     * 即log的样例
     */
    private String logSample;

    /**
     * log的匹配表达式
     */
    private String regularExp;

    /**
     * log的模式
     */
    private LogModeDef logMode;

    /**
     * log多行的新行日志的匹配表达式
     * 主要用于多行log格式的支持
     */
    private String newLineRegularExp;

    /**
     * 摘要
     */
    private String description;

    /**
     * log时间字段格式化
     */
    private String timeFormat;

    /**
     * 时区信息
     */
    private String timeZone;

    /**
     * 使用收集时间作为基准时间
     */
    private boolean useCollectTime;

    /**
     * log时间字段
     * 将这个字段作为基准时间
     */
    private String timeField;

    /**
     * When useCollectTime is set, "_collectTime" wins whatever timeField holds; otherwise
     * timeField is returned as is, possibly null.
     */
    public String fetchTimeField() {
        if (this.useCollectTime) {
            return "_collectTime";
        }

        return this.timeField;
    }

    /**
     * ZoneId.of accepts offsets such as "+08:00" or region ids; "+00:00" gives UTC, and a
     * malformed string throws DateTimeException.
     */
    public ZoneId fetchZoneId() {
        return ZoneId.of(ElogUtil.getStringValue(this.timeZone, "+00:00"));
    }

}
