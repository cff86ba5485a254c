/*
 * MyBatis mapper for user-to-domain links: insert one, and read or delete a user's links by user
 * id.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.User2Domain;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface User2DomainMapper {
    int insert(User2Domain entity);
    List<User2Domain> selectByUserId(@Param("userId") String userId);
    public int deleteByUserId(@Param("userId") String userId);
}
