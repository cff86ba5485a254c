/*
 * Validates arguments for application domains with Guava checks and forwards them to the domain
 * mapper. save picks insert or update by the presence of an id. getEntityByUserId asks the user
 * service for the caller's role to choose between every domain and the mapper's per-user query.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.BizAppDomain;
import com.garmevel.elog.core.api.service.BizAppDomainService;
import com.garmevel.elog.core.api.service.UserService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.constant.ElogCoreConstant;
import com.garmevel.elog.core.mapper.BizAppDomainMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BizAppDomainServiceImpl implements BizAppDomainService {

    @Autowired
    private BizAppDomainMapper bizAppDomainMapper;
    @Autowired
    private UserService userService;

    @Override
    public int getCountByPaging(BizAppDomain bizAppDomain) {
        return bizAppDomainMapper.getEntityCountByPaging(bizAppDomain);
    }

    @Override
    public List<BizAppDomain> getEntityByPaging(int limit, int offset, BizAppDomain bizAppDomain) {
        return bizAppDomainMapper.getEntityByPaging(limit, offset, bizAppDomain);
    }

    @Override
    public BizAppDomain getEntityById(String id) {
        // A null id fails with NullPointerException before any query runs.
        Preconditions.checkNotNull(id, "domainId is null");
        return bizAppDomainMapper.getEntityById(id);
    }

    @Override
    public int addNew(BizAppDomain bizAppDomain) {
        Preconditions.checkNotNull(bizAppDomain);
        // Ids always come from the generator, so a preset id is overwritten.
        bizAppDomain.setId(UUIDHexGenerator.generate());
        return bizAppDomainMapper.insert(bizAppDomain);
    }

    @Override
    public int updateById(BizAppDomain bizAppDomain) {
        Preconditions.checkNotNull(bizAppDomain);
        // Only null is rejected here; save routes empty ids to addNew, so calls that come through
        // save always carry a non-empty id.
        Preconditions.checkNotNull(bizAppDomain.getId());
        return bizAppDomainMapper.updateEntityById(bizAppDomain);
    }

    @Override
    public int save(BizAppDomain bizAppDomain) {
        Preconditions.checkNotNull(bizAppDomain);
        int res;
        if (Strings.isNullOrEmpty(bizAppDomain.getId())) {
            res = addNew(bizAppDomain);
        } else {
            res = updateById(bizAppDomain);
        }
        return res;
    }

    @Override
    public int deleteById(String id) {
        // Rejects both null and empty ids with IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
        return bizAppDomainMapper.deleteEntityById(id);
    }

    @Override
    public List<BizAppDomain> getEntityByUserId(String currentUserId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(currentUserId));

        // The constant is the receiver of equals, so a null role counts as non-administrator.
        // Administrators get one unfiltered page of up to Integer.MAX_VALUE rows from offset 0,
        // and everyone else gets the mapper's query by user id.
        if (ElogCoreConstant.ADMINISTRATOR.equals(userService.getUserByUserId(currentUserId).getRole())) {
            //当前请求用户是管理员权限，则能获取所有的应用域
            return bizAppDomainMapper.getEntityByPaging(Integer.MAX_VALUE, 0, null);
        }
        return bizAppDomainMapper.getEntityByUserId(currentUserId);
    }

    @Override
    public BizAppDomain getDomainByDomainName(String domainName) {
        return bizAppDomainMapper.getDomainByDomainName(domainName);
    }
}
