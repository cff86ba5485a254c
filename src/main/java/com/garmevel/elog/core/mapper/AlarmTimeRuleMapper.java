/*
 * MyBatis mapper for alarm time rules, with batch insert and delete or read by alarm rule id.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.AlarmTimeRule;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlarmTimeRuleMapper {

    int insertAlarmTimeRuleBatch(List<AlarmTimeRule> alarmTimeRuleList);

    int deleteAlarmTimeRuleByAlarmRuleId(@Param("alarmRuleId") String alarmRuleId);

    List<AlarmTimeRule> getAlarmTimeRuleListByAlarmRuleId(@Param("alarmRuleId") String alarmRuleId);
}
