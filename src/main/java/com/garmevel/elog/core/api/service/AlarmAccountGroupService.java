/*
 * Contact-group data access on top of the generic CoreService operations, adding keyword paging
 * and lookups by alarm, by account, and by a single ID string.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.AlarmAccountGroup;

import java.util.List;

import lombok.NonNull;

public interface AlarmAccountGroupService extends CoreService<AlarmAccountGroup> {

    List<AlarmAccountGroup> searchEntityByPaging(int pageNo, int pageSize, String  keyword);

    int searchEntityCountByPaging(String keyword);

    /**
     * 根据告警规则查询关联的告警组名单
     */
    List<AlarmAccountGroup> getAlarmGroupByAlarmId(String alarmId);

    List<AlarmAccountGroup> getGroupByIds(@NonNull String ids);

    List<AlarmAccountGroup> getAlarmGroupByAccountId(String accountId);
}
