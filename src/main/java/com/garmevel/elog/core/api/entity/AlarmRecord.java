/*
 * Holds one fired alarm: when it fired, its app and alarm rule, its trigger type, the triggering
 * log ids and the log type.
 */
package com.garmevel.elog.core.api.entity;

import com.garmevel.elog.common.define.AlarmRecordTypeDef;
import com.garmevel.elog.common.util.ElogUtil;
import lombok.Data;

import java.util.Date;

/**
 * 告警记录
 */

@Data
public class AlarmRecord {

    /**
     * 记录ID
     */
    private String id;

    /** 触发日志的ID列表 */
    private String logIdList;

    /** 触发告警的时间 */
    private Date alarmTime;

    /** 告警关联的应用名称 */
    private String appName;

    /** 告警关联的告警规则id */
    private String alarmRuleId;

    /** 告警触发类型 */
    private AlarmRecordTypeDef alarmType;

    /** 关联的日志类型 */
    private String logType;

    /**
     * Returns ElogUtil.getStringValue applied to logType with "code" as its second argument.
     */
    public String fetchLogType() {
        return ElogUtil.getStringValue(logType, "code");
    }

}
