/*
 * Alarm rule access on CoreService, adding full listing, grouping and deletion by application
 * name, and lookup of the rules that use a contact group.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.AlarmRule;

import java.util.List;
import java.util.Map;

public interface AlarmRuleService extends CoreService<AlarmRule> {

    List<AlarmRule> getAllAlarmRules();

    Map<String, List<AlarmRule>> getAllAlarmRulesGroupByAppName();

    List<AlarmRule> getAlarmRulesByAppName(String appName);

    void deleteAlarmByAppName(String appName);

    /**
     * Redeclared with T bound to AlarmRule; the contract is unchanged.
     */
    @Override
    int getCountByPaging(AlarmRule alarmRule);

    @Override
    List<AlarmRule> getEntityByPaging(int pageNo, int pageSize, AlarmRule alarmRule);

    List<AlarmRule> getUsedAlarmRule(String accountGroupId);
}
