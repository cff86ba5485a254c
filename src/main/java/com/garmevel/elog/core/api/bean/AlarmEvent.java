/*
 * Lombok bean with accessors only; no field is checked, so any of them may be null.
 */
package com.garmevel.elog.core.api.bean;

import lombok.Data;

/**
 * 写入告警服务的告警事件
 */

@Data
public class AlarmEvent {

    private String title;

    private String content;

    /** 对应的告警记录ID */
    private String alarmRecordId;

    /** 接收告警的告警组ID, 逗号分隔 */
    private String groupIds;

}
