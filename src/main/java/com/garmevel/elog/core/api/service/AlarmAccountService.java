/*
 * Alarm-account data access on top of CoreService: batch detail lookup by an ID list, lookup by
 * alarm rule, keyword paging with its count, and lookup by one or several contact groups.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.AlarmAccount;

import java.util.List;

public interface AlarmAccountService extends CoreService<AlarmAccount> {

/**
     * 根据传入的告警账号ids集合查询其告警账号详情
     * @param accountIds 要查询的告警联系人id集合
     * @return 告警联系人的详细信息
     */
    List<AlarmAccount> queryAccountInfo(List<String> accountIds);


    /**
     * 以告警Id查询所能触发该告警Id的告警人
     * @param alarmId 告警ID
     * @return 告警联系人
     */
    List<AlarmAccount> getAlarmAccountByAlarmId(String alarmId);

    List<AlarmAccount> searchEntityByPaging(int pageNo, int pageSize, String  keyword);

    int searchCountByPaging(String keyword);

    List<AlarmAccount> getAlarmAccountByGroupId(String groupId);
    /**
     * Array form of the group lookup, covering several groups at once.
     */
    List<AlarmAccount> getAlarmAccountByGroupIds(String[] groupIds);
}
