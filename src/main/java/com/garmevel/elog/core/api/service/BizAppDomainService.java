/*
 * Business domain access on CoreService, adding lookup of a user's domains and lookup by domain
 * name.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.BizAppDomain;

import java.util.List;

public interface BizAppDomainService extends CoreService<BizAppDomain> {

    List<BizAppDomain> getEntityByUserId(String userId);

    BizAppDomain getDomainByDomainName(String domainName);

}
