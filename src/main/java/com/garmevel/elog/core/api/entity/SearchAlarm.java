/*
 * Saved search alarm with its schedule, comparison and last run. Equality and toString include the
 * fields of BaseAlarmEntity. Example: interval 5, range 10 and count 3 search the last ten minutes
 * every five minutes and alarm at three hits.
 */
package com.garmevel.elog.core.api.entity;

import com.garmevel.elog.common.define.ComparisonDef;
import com.garmevel.elog.core.api.entity.base.BaseAlarmEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * 查询告警: 每 alarmInterval 分钟查询最近 dateRange 分钟内 fieldKey 与 threshold 比较命中的日志,
 * 命中数达到 triggerCount 时告警; 告警组ID(逗号分隔)存于 cmsAlarmId
 */

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SearchAlarm extends BaseAlarmEntity {

    private String id;

    private String appName;

    private String alarmName;

    private String description;

    /** 执行间隔(分钟) */
    private int alarmInterval;

    /** 查询的时间范围(分钟) */
    private int dateRange;

    private String fieldKey;

    private ComparisonDef comparison;

    private String threshold;

    /** 触发告警的日志条数 */
    private int triggerCount;

    private Date lastExecuteTime;

    /** 上次执行命中的日志条数 */
    private String lastExecuteResult;

}
