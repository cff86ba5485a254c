/*
 * Stored threshold row with its own id; unlike the topology's class of the same name, it is not
 * Serializable.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class AlarmTimeRule {

    private String id;

    /** 所属告警规则ID */
    private String alarmRuleId;

    /** 触发阈值 */
    private int alarmTriggerThreshold;

    /** 触发阈值所在的时间 */
    private int alarmTriggerThresholdTime;
}
