/*
 * AlarmEvent subtype declaring its own groupIds string, with Lombok-generated accessors.
 */
package com.garmevel.elog.alarm.disruptor.event;

import com.garmevel.elog.core.api.bean.AlarmEvent;
import lombok.Data;

@Data
public class AlarmGroupEvent extends AlarmEvent {

    private String groupIds;
}
