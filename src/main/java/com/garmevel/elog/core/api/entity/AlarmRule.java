/*
 * Describes an application's alarm rule: a trigger threshold counted within a time window, a cap
 * on repeat alarms before an expiry time, watched log levels and time rules.
 */
package com.garmevel.elog.core.api.entity;

import com.garmevel.elog.common.define.AlarmTypeDef;
import lombok.Data;

import java.util.List;

/**
 * 告警规则
 */

@Data
public class AlarmRule {


    /**
     * 告警规则ID
     */
    private String id;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 告警名称
     */
    private String alarmName;

    /**
     * 告警类型
     */
    private AlarmTypeDef alarmType;

    /**
     * 触发阈值
     */
    private int alarmTriggerThreshold;

    /**
     * 触发阈值所在的时间
     */
    private int alarmTriggerThresholdTime;

    /**
     * 重复告警过期时间
     */
    private int repeatAlarmExpireTime;

    /**
     * 重复告警阈值(在过期时间内)
     */
    private int maxAlarmTimesInExpireTimes;


    /**
     * 描述
     */
    private String description;

    /**
     * 日志级别列表
     */
    private String logLevels;

    /**
     * RMS ID
     */
    private String rmsAlarmId;

    /**
     * 告警标识
     */
    private byte warningFlag;

    private List<AlarmTimeRule> alarmTimeRuleList;

    /**
     * Putting the constant first means a null getValue() yields false, but alarmType itself must
     * be set or this throws NullPointerException.
     */
    public boolean isAggregateTrigger() {
        return "AGGREGATION".equals(this.alarmType.getValue());
    }

}
