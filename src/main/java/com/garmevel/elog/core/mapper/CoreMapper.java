/*
 * Base MyBatis mapper shared by the entity mappers: insert, paged read with a filter entity and
 * its count, and read, update and delete by id.
 */
package com.garmevel.elog.core.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CoreMapper<T> {

    int insert(T t);

    List<T> getEntityByPaging(@Param("limit") int limit, @Param("offset") int offset, @Param("entity") T t);
    int getEntityCountByPaging(@Param("entity") T t);
    /**
     * A single unannotated parameter can be referenced by any name in a MyBatis statement.
     */
    T getEntityById(String id );
    int updateEntityById(T t);
    int deleteEntityById(String id);

}
