/*
 * Minimal contract for inserting any BaseEntity; unlike CoreService.addNew, it returns nothing.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.BaseEntity;

public interface BaseService {

    /**
     * 添加一个BaseEntity实例
     *
     * @param baseEntity 待添加的BaseEntity实例
     */
    void addNew(BaseEntity baseEntity);

}
