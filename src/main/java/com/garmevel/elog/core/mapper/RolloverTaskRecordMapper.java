/*
 * MyBatis mapper for rollover task records: paged read with a matching count, insert, two updates
 * keyed differently, and a lookup by source rollover index.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.RolloverTaskRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface RolloverTaskRecordMapper {
    List<RolloverTaskRecord> getEntityByPaging(@Param("limit") int limit, @Param("offset") int offset, @Param("entity") RolloverTaskRecord record);
    int getEntityCountByPaging(@Param("entity") RolloverTaskRecord record);
    int insert(RolloverTaskRecord record);
    void updateBySrcRolloverIndex(RolloverTaskRecord record);
    void updateByShrinkIndex(RolloverTaskRecord record);

    RolloverTaskRecord getRecordBySrcRolloverIndex(@Param("srcRolloverIndex") String srcRolloverIndex);
}
