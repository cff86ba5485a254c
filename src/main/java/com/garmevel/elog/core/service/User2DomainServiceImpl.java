/*
 * Keeps the rows that link a user to domains. createUserDomainMapping replaces a user's whole set:
 * it deletes every existing row for the user, then inserts one row per domain id, each with a
 * generated id.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.User2Domain;
import com.garmevel.elog.core.api.service.User2DomainService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.User2DomainMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class User2DomainServiceImpl implements User2DomainService {

    @Autowired
    private User2DomainMapper user2DomainMapper;

    @Override
    public void addNew(User2Domain user2Domain) {
        user2Domain.setId(UUIDHexGenerator.generate());
        user2DomainMapper.insert(user2Domain);
    }

    @Override
    public List<User2Domain> selectByUserId(String userId) {
        // A null or empty userId throws IllegalArgumentException, so the mapper is never queried
        // with a blank user.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(userId));
        return user2DomainMapper.selectByUserId(userId);
    }

    @Override
    public int deleteByUserId(String userId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(userId));
        return user2DomainMapper.deleteByUserId(userId);
    }

    @Override
    public void createUserDomainMapping(String userId, List<String> domainList) {
        //先删除用户与域名的对应关系
        deleteByUserId(userId);
        // An empty list leaves the user with no mappings. A domain id that appears twice is
        // inserted twice. A blank userId has already failed in deleteByUserId, so nothing is
        // inserted for it.
        for (String domainId : domainList) {
            User2Domain user2Domain = new User2Domain();
            user2Domain.setUserId(userId);
            user2Domain.setDomainId(domainId);
            addNew(user2Domain);
        }
    }

}
