/*
 * Declares the user-to-domain link contract: add one link, read or delete the links of a user id,
 * and create links from one user id to a list of domain ids.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.User2Domain;

import java.util.List;

public interface User2DomainService {
    void addNew(User2Domain user2Domain);
    List<User2Domain> selectByUserId(String userId);
    public int  deleteByUserId(String userId);

    void createUserDomainMapping(String userId,List<String> domainId);
}
