/*
 * Operations spanning alarm contact groups and their accounts: saving a group together with its
 * account IDs, and looking up recipients by one group, several groups, or an alarm record.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.AlarmAccount;
import com.garmevel.elog.core.api.entity.AlarmAccountGroup;

import java.util.List;

public interface AlarmAccountGroupOptService {
    /**
     * 保存一个告警联系组及其账号关系
     */
    void save(AlarmAccountGroup accountGroup, List<String> accountIds);

    /**
     * 根据该联系组的ID获取接收人列表
     */
    List<AlarmAccount> getAlarmAccountListByGroupId(String alarmAccountGroupId);

    List<AlarmAccount> getAlarmAccountListByGroupIds(String[] alarmAccountGroupIds);

    /**
     * Same lookup as the array overload, but the group IDs arrive in one String.
     */
    List<AlarmAccount> getAlarmAccountListByGroupIds(String alarmAccountGroupIds);

    /**
     * 查询告警联系组的告警联系人
     * @return List<AlarmAccount>
     */
    List<AlarmAccount> getAlarmAccountList(String alarmRecordId);
}
