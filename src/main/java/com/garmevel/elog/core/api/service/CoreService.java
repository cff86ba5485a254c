/*
 * Generic CRUD contract: a paged query and its count, both taking T as the filter, plus ID lookup
 * and int-returning writes.
 */
package com.garmevel.elog.core.api.service;

import java.util.List;

public interface CoreService<T> {
    int getCountByPaging(T t);

    List<T> getEntityByPaging(int pageIndex, int pageSize, T t);

    T getEntityById(String id);

    int addNew(T t);

    int updateById(T t);

    int save(T t);

    int deleteById(String id);

}
