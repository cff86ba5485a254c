/*
 * MyBatis mapper for alarm records, adding paged history queries driven by a
 * SearchAlarmHistoryWrapper.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.bean.SearchAlarmHistoryWrapper;
import com.garmevel.elog.core.api.entity.AlarmRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlarmRecordMapper extends CoreMapper<AlarmRecord> {
    /**
     * This count returns long, unlike the int counts of the other mappers here.
     */
    public long getRecordCountByPaging(@Param("wrapper") SearchAlarmHistoryWrapper wrapper);
    /**
     * The raw List return type means callers must cast each element themselves.
     */
    public List getRecordByPaging(@Param("wrapper") SearchAlarmHistoryWrapper wrapper);
}
