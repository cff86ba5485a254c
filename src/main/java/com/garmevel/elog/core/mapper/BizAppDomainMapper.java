/*
 * MyBatis mapper for application domains, adding lookups by user id and by domain name to the
 * CoreMapper operations.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.BizAppDomain;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BizAppDomainMapper extends CoreMapper<BizAppDomain> {

    List<BizAppDomain> getEntityByUserId(@Param("userId") String userId);

    BizAppDomain getDomainByDomainName(@Param("domainName") String domainName);

}
