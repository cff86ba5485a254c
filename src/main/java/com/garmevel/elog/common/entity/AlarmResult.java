/*
 * Serializable pair of one AlarmRule and the messages that set it off; Lombok supplies accessors,
 * equality and both constructors.
 */
package com.garmevel.elog.common.entity;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The logs that triggered an alarm rule, written as JSON to Alarm_Result_Topic.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlarmResult implements Serializable {
    private List<ElogMsgDecorator> elogMsgDecoratorList;
    private AlarmRule alarmRule;
}
