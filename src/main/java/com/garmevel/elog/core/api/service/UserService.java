/*
 * Declares user account operations: registration, login, lookups by username or user id, and paged
 * listing with a search string. The list and count methods take the same three arguments, so a
 * caller can build one page and its total from a single set of values.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.User;

import java.util.List;

public interface UserService {
    public void register(User user);
    public User login(User user);
    public User getUserByUsername(String username);
    List<User> getUserListByPaging(String search, int limit, int offset);
    int getUserCountByPaging(String search,int limit,int offset);

    User getUserByUserId(String userId);
}
