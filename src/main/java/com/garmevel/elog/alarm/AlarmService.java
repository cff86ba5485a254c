/*
 * Contract for a platform-specific handler that delivers one alarm event.
 */
package com.garmevel.elog.alarm;

import com.garmevel.elog.core.api.bean.AlarmEvent;

/**
 * 告警业务处理接口，子类可根据不同平台实现process方法
 */
public interface AlarmService {
    void process(AlarmEvent event);
}
