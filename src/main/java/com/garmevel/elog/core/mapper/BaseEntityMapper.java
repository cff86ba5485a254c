/*
 * MyBatis mapper that lists base entities and inserts one.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.BaseEntity;

import java.util.List;

public interface BaseEntityMapper {
    List<BaseEntity> getBaseEntityList();

    public int addBaseEntity(BaseEntity entity);


}
