/*
 * MyBatis mapper for search alarms, adding an unfiltered read, delete by an example entity, and a
 * duplicate check to CoreMapper.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.SearchAlarm;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SearchAlarmMapper extends CoreMapper<SearchAlarm> {

    List<SearchAlarm> getAllSearchAlarm ();

    void deleteSearchAlarm(@Param("entity") SearchAlarm searchAlarm);

    /**
     * Returns one matching entity, so the statement must yield at most one row.
     */
    SearchAlarm getDuplicateSearchAlarm(@Param("entity") SearchAlarm searchAlarm);
}
