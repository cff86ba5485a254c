/*
 * Plain Lombok bean; CmsAlarmSender turns each one into one data entry of its form.
 */
package com.garmevel.elog.alarm.cms;

import com.garmevel.elog.common.define.AlarmChannelDef;

import lombok.Data;

/**
 * One message to one recipient on one channel.
 */
@Data
public class CmsAlarm {
    private AlarmChannelDef channel;
    private String title;
    private String content;
    private String to;
}
