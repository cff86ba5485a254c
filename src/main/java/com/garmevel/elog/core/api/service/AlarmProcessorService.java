/*
 * Alarm handling contract: a processor receives a SearchAlarm together with its result rows, and
 * is wired to an AlarmServer, which accepts alarm events.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.SearchAlarm;

import java.util.List;
import java.util.Map;

/**
 * 告警处理器的接口
 */
public interface AlarmProcessorService {

    /**
     * 处理告警
     * @param searchAlarm SearchAlarm
     */
    void processAlarm(SearchAlarm searchAlarm,List<Map<String,Object>> resultList);

    void setAlarmProcessor(AlarmServer alarmServer);
}
