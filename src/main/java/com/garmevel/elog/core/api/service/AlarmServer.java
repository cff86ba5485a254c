/*
 * Outbound alarm channel that accepts AlarmEvents one at a time and has a shutdown hook.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.bean.AlarmEvent;

/**
 * 代表外部告警系统的接口
 */
public interface AlarmServer {
    void writeAlarm(AlarmEvent alarmEvent);
    void shutdown();
}
