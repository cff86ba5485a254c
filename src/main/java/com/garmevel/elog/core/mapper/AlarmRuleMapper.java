/*
 * MyBatis mapper for alarm rules, adding delete and read by application name to the CoreMapper
 * operations.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.AlarmRule;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlarmRuleMapper extends CoreMapper<AlarmRule> {

    int deleteAlarmRuleByAppName(@Param("appName") String appName);

    List<AlarmRule> getAlarmRulesByAppName(@Param("appName") String appName);
}
