/*
 * MyBatis mapper for alarm account groups, adding paged search by group name and lookups by alarm
 * id, name or a list of ids to the CoreMapper operations.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.AlarmAccountGroup;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlarmAccountGroupMapper extends CoreMapper<AlarmAccountGroup> {

    List<AlarmAccountGroup> searchEntityByPaging(@Param("limit") int limit, @Param("offset")int offset, @Param("groupName")String groupName);
    /**
     * The count takes only groupName, so the total is for the whole search and not for one page.
     */
    int searchEntityCountByPaging(@Param("groupName")String groupName);

    List<AlarmAccountGroup> getAlarmGroupByAlarmId(@Param("alarmId") String alarmId);

    AlarmAccountGroup getEntityByName(@Param("name") String name);

    /**
     * The id list is bound as "ids", which the mapped statement must iterate over.
     */
    List<AlarmAccountGroup> getGroupByIds(@Param("ids") List<String> ids);

}
