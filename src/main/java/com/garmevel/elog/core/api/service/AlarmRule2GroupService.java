/*
 * Maintains links from alarm rules to contact groups and to individual contacts: bulk mapping per
 * rule, single-row insert, removal by rule, and lookup by group.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.AlarmRule2Group;

import java.util.List;

public interface AlarmRule2GroupService {
    /**
     * Group counterpart of mapAlarmRuleAndAccount.
     */
    void mapAlarmRuleAndGroup(String alarmRuleId, List<String> accountGroupIds);

    /**
     * 替换告警规则直接绑定的告警联系人
     */
    void mapAlarmRuleAndAccount(String alarmRuleId, List<String> accountIds);

    /**
     * 向数据库添加映射关系，返回插入的行数
     */
    int addNew(AlarmRule2Group alarmRule2Group);

    /**
     * 根据告警ID删除告警和告警联系组、告警联系人的绑定关系
     */
    void deleteByRuleId(String alarmRuleId);

    /**
     * 根据告警联系组Id查询已绑定该告警联系组的告警
     */
    List<AlarmRule2Group> getEntityByGroupId(String alarmAccountGroupId);


}
