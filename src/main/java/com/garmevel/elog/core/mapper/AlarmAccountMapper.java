/*
 * MyBatis mapper for alarm accounts. On top of CoreMapper it adds lookups by a list of account
 * ids, by alarm id, by name and by group id, plus a paged search.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.AlarmAccount;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlarmAccountMapper extends CoreMapper<AlarmAccount> {
    List<AlarmAccount> queryAccountInfo(@Param("accountIds")List<String> accountIds);

    List<AlarmAccount> getAlarmAccountByAlarmId(@Param("alarmId") String alarmId);


    /**
     * The paged list and searchEntityCount share the "search" value, and the count takes no limit
     * or offset, so it gives the total match count.
     */
    List<AlarmAccount> searchEntityList(@Param("limit") int limit,@Param("offset") int offset,@Param("search") String search);

    int searchEntityCount(@Param("search") String search);
    AlarmAccount getAlarmAccountByName(@Param("accountName") String accountName);

    List<AlarmAccount> getAlarmAccountByGroupId(@Param("groupId") String groupId);
}
