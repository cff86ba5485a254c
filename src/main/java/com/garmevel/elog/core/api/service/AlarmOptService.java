package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.AlarmRule;

import java.util.List;

/**
 * 关于告警的操作
 */
public interface AlarmOptService {

    /**
     * 保存告警规则及其与告警联系组的关系
     */
    void saveAlarmRule(AlarmRule alarmRule, List<String> alarmAccountGroupIds);

}
