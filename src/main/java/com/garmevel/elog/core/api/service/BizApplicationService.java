/*
 * Business application access with its own method set instead of CoreService: paging with counts,
 * add, update, save and delete, and lookups by ID, name, user, domain and log format.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.BizApplication;

import java.util.List;

public interface BizApplicationService {

    List<BizApplication> getBizAppByPaging(int pageNo, int pageSize);

    int getBizAppCount();

    void addNewBizApp(BizApplication bizApplication);

    void updateBizApp(BizApplication bizApplication);

    BizApplication getBizAppById(String id);

    /**
     * getBizAppById and getBizApp take the same argument, and the interface does not distinguish
     * between them.
     */
    BizApplication getBizApp(String id);

    void saveBizApp(BizApplication bizApplication);

    void deleteBizAppById(String id);

    void deleteBizApp(String id);

    BizApplication getBizApplicationByAppName(String appName);

    BizApplication getBizAppWithDomainNameByAppName(String appName);

    List<BizApplication> getAllApp();

    List<String> getBizAppNameListByDomainId(String domainId);

    List<BizApplication> getBizAppByUserId(String userId, String keyword, int pageNo, int pageSize);

    int getBizAppCountByUserId(String userId, String keyword);

    List<BizApplication> getBizAppByDomainId(String domainId);

    List<String> getAppNamesByDomainId(String domainId);

    /**
     * The list holds raw Enum elements; the signature fixes no enum type.
     */
    List<Enum> getLogLevelListByDomainId(String domainId);

    List<BizApplication> getBizAppByFormatId(String formatId);

    List<BizApplication> getAllAppWithDomainName();

}
