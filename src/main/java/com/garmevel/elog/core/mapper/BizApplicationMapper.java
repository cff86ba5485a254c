/*
 * MyBatis mapper for business applications. It covers insert, update and delete by id, and lookups
 * by id, name, domain, log format or user. It also provides paged lists with matching counts, a
 * language list per domain, and queries that return applications with their domain name.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.common.define.LanguageDef;
import com.garmevel.elog.core.api.entity.BizApplication;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BizApplicationMapper {
    List<BizApplication> getAllApplication();

    /**
     * getBizAppCount takes no arguments, so it returns the total across all pages.
     */
    List<BizApplication> getBizAppByPaging(@Param("limit") int limit, @Param("offset") int offset);

    int getBizAppCount();

    int insert(BizApplication entity);

    int updateById(BizApplication entity);

    BizApplication getBizAppById(@Param("id") String id);

    BizApplication getBizApp(@Param("id") String id);

    BizApplication getBizAppByName(@Param("appName") String appName);

    int deleteById(@Param("id")String id);

    List<BizApplication> getBizAppByDomainId(@Param("domainId") String domainId);

    /**
     * Its count, getBizAppCountByUserId, takes the same userId and search but no limit or offset.
     */
    List<BizApplication> getBizAppByUserId(@Param("userId") String userId, @Param("search") String search, @Param("limit") int limit, @Param("offset") int offset);

    int getBizAppCountByUserId(@Param("userId") String userId, @Param("search") String search);

    /**
     * This returns LanguageDef values rather than applications.
     */
    List<LanguageDef> getLangListByDomainId(@Param("domainId") String domainId);

    List<BizApplication> getBizAppByFormatId(@Param("logFormatId") String logFormatId);

    List<BizApplication> getAllAppWithDomainName();

    BizApplication getBizAppWithDomainNameByAppName(@Param("appName") String appName);
}
