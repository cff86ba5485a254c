/*
 * MyBatis mapper for log collect configs. It adds unpaged reads filtered by an example entity
 * bound as "entity", paged reads limited to a user id, and lookups by application name or log
 * format id.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.LogCollectConfig;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LogCollectConfigMapper extends CoreMapper<LogCollectConfig> {
    List<LogCollectConfig> getAllEntity(@Param("entity")LogCollectConfig entity);

    LogCollectConfig getEntity(@Param("entity")LogCollectConfig entity);

    List<LogCollectConfig> getLogCollectConfig(@Param("entity")LogCollectConfig entity);

    /**
     * The argument order here is userId, limit, offset, entity, which differs from CoreMapper's
     * limit, offset, entity.
     */
    List<LogCollectConfig> getEntityByPagingWithUserId(@Param("userId") String userId,@Param("limit") int limit, @Param("offset")int offset, @Param("entity") LogCollectConfig logCollectConfig);
    /**
     * This count matches the paged query above but has no limit or offset, so it returns the full
     * total for that user and filter.
     */
    int getEntityCountByPagingWithUserId(@Param("userId") String userId,@Param("entity")LogCollectConfig entity);

    LogCollectConfig getLogCollectConfigByAppName(@Param("appName") String appName);

    List<LogCollectConfig> getLogCollectConfigByFormatId(@Param("logFormatId")String logFormatId);


}
