/*
 * MyBatis mapper for users: insert, lookup by username or user id, and a paged search with a
 * count.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.User;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UserMapper {
    public int addUser(User user);
    User getUserByUserName(@Param("username") String username);
    User getUserByUserId(@Param("userId") String userId);
    /**
     * The search text is bound under the name "username", so the mapped statement filters on that
     * name.
     */
    List<User> getUserListByPaging(@Param("username") String search, @Param("limit") int limit, @Param("offset") int offset);
    /**
     * The count also receives limit and offset, so its statement must ignore them to give the full
     * total.
     */
    int getUserCountByPaging(@Param("username")String search,@Param("limit")int limit,@Param("offset")int offset);
}
