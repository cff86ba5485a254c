/*
 * Creates, updates and deletes business application rows with exact row-count checks, and answers
 * lookups by name, domain, format and user. Deleting an application cascades to the alarm rules
 * and log filter rules that share its app name. User-scoped queries go through the permission
 * facade, which is handed two callbacks and decides which one to run for the caller. The
 * class-level Spring transaction wraps each public call, so an unchecked exception from a failed
 * check rolls back the writes made in that call.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garmevel.elog.common.define.LanguageDef;
import com.garmevel.elog.common.util.DefineUtil;
import com.garmevel.elog.core.api.entity.BizApplication;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.exception.ElogDBResultCheckException;
import com.garmevel.elog.core.api.service.AlarmRuleService;
import com.garmevel.elog.core.api.service.BizApplicationService;
import com.garmevel.elog.core.api.service.BizLogFilterRuleService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.constant.ExceptionMsgConstant;
import com.garmevel.elog.core.facade.PermissionManageFacade;
import com.garmevel.elog.core.mapper.BizApplicationMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BizApplicationServiceImpl implements BizApplicationService {
    @Autowired
    private BizApplicationMapper bizApplicationMapper;
    @Autowired
    private AlarmRuleService alarmRuleService;
    @Autowired
    private PermissionManageFacade permissionManageFacade;
    @Autowired
    private BizLogFilterRuleService bizLogFilterRuleService;

    @Override
    public List<BizApplication> getBizAppByPaging(int limit, int offset) {
        return bizApplicationMapper.getBizAppByPaging(limit,offset);
    }

    @Override
    public int getBizAppCount() {
        return bizApplicationMapper.getBizAppCount();
    }

    @Override
    public void addNewBizApp(BizApplication bizApplication) {
        // App names must be unique: an existing row with the same name aborts with
        // ElogBizException before an id is generated.
        BizApplication existingBizApp = getBizApplicationByAppName(bizApplication.getAppName());

        if(existingBizApp != null){
            throw new ElogBizException(bizApplication.getAppName() + " appName exist..");
        }

        bizApplication.setId(UUIDHexGenerator.generate());
        // The insert must affect exactly one row; otherwise checkState throws
        // IllegalStateException.
        int inserted = bizApplicationMapper.insert(bizApplication);
        Preconditions.checkState(inserted == 1,
                new ElogDBResultCheckException(ExceptionMsgConstant.ADDNEW));
    }

    @Override
    public void updateBizApp(BizApplication bizApplication) {
        Preconditions.checkNotNull(bizApplication, "bizapp cannot be null");
        Preconditions.checkArgument(bizApplication.getId() != null, "bizapp id cannot be null");
        // The update must hit exactly one row, so an unknown id fails with IllegalStateException.
        int updated = bizApplicationMapper.updateById(bizApplication);
        Preconditions.checkState(updated == 1,
                new ElogDBResultCheckException(ExceptionMsgConstant.DELETE));
    }

    @Override
    public BizApplication getBizAppById(String id) {
        return bizApplicationMapper.getBizAppById(id);
    }

    @Override
    public BizApplication getBizApp(String id) {
        return bizApplicationMapper.getBizApp(id);
    }

    @Override
    public void saveBizApp(BizApplication bizApp) {
        // A null or empty id means create, including the name uniqueness check; anything else is
        // an update.
        if(Strings.isNullOrEmpty(bizApp.getId())){
            addNewBizApp(bizApp);
        }else{
            updateBizApp(bizApp);
        }
    }

    @Override
    public void deleteBizAppById(String bizAppId) {
        // Exactly one row must be deleted, so deleting an unknown id fails instead of returning
        // quietly.
        int deleted = bizApplicationMapper.deleteById(bizAppId);
        Preconditions.checkState(deleted == 1,
                new ElogDBResultCheckException(ExceptionMsgConstant.DELETE));
    }

    @Override
    public void deleteBizApp(String bizAppId) {
        // The app is read before its row is removed because the cascade below needs its app name.
        // Alarm rules are removed through deleteAlarmByAppName, which also drops their group links
        // and time rules, and then the log filter rules for that name are deleted.
        BizApplication bizApplication = getBizAppById(bizAppId);
        //delete bizapp
        deleteBizAppById(bizAppId);
        //delete alarm by appName
        alarmRuleService.deleteAlarmByAppName(bizApplication.getAppName());
        //delete logFilter by appName
        bizLogFilterRuleService.deleteByAppName(bizApplication.getAppName());
    }

    @Override
    public BizApplication getBizApplicationByAppName(String appName) {
        return bizApplicationMapper.getBizAppByName(appName);
    }

    @Override
    public BizApplication getBizAppWithDomainNameByAppName(String appName) {
        return bizApplicationMapper.getBizAppWithDomainNameByAppName(appName);
    }

    @Override
    public List<BizApplication> getAllApp() {
        // Returns a single page of at most 1000 rows from offset 0; applications beyond that are
        // not returned.
        return getBizAppByPaging(1000,0);
    }

    @Override
    public List<String> getBizAppNameListByDomainId(String domainId) {
        List<BizApplication> bizAppList = bizApplicationMapper.getBizAppByDomainId(domainId);
        // Capacity is sized from the mapper result; the output keeps the mapper's order and gives
        // the same names as getAppNamesByDomainId.
        List<String> appNames = Lists.newArrayListWithCapacity(bizAppList.size());
        for(BizApplication bizApp : bizAppList){
            appNames.add(bizApp.getAppName());
        }
        return appNames;
    }

    @Override
    public List<BizApplication> getBizAppByUserId(final String currentUserId, final String search, final int limit, final int offset) {
        // The first callback queries with the caller's user id, and the second passes null in its
        // place; the facade chooses between them for currentUserId.
        return permissionManageFacade.permit(currentUserId, new PermissionManageFacade.PermitInterface<List<BizApplication>>() {
            @Override
            public List<BizApplication> exe() {
                return bizApplicationMapper.getBizAppByUserId(currentUserId,search,limit,offset);
            }
        },new PermissionManageFacade.PermitInterface<List<BizApplication>>() {
            @Override
            public List<BizApplication> exe() {
                return bizApplicationMapper.getBizAppByUserId(null,search,limit,offset);
            }
        });
    }

    @Override
    public int getBizAppCountByUserId(final String currentUserId,final String search) {
        // Uses the same pair of callbacks and search text as getBizAppByUserId, so the count lines
        // up with the paged list.
        return permissionManageFacade.permit(currentUserId, new PermissionManageFacade.PermitInterface<Integer>() {
            @Override
            public Integer exe() {
                return bizApplicationMapper.getBizAppCountByUserId(currentUserId,search);
            }
        },new PermissionManageFacade.PermitInterface<Integer>() {
            @Override
            public Integer exe() {
                return bizApplicationMapper.getBizAppCountByUserId(null,search);
            }
        });
    }

    @Override
    public List<BizApplication> getBizAppByDomainId(String domainId) {
        return bizApplicationMapper.getBizAppByDomainId(domainId);
    }

    @Override
    public List<String> getAppNamesByDomainId(String domainId) {
        List<String> bizAppNames = Lists.newArrayList();
        List<BizApplication> bizApplicationList = getBizAppByDomainId(domainId);
        for(BizApplication bizApp: bizApplicationList) {
            bizAppNames.add(bizApp.getAppName());
        }
        return bizAppNames;
    }

    @Override
    public List<Enum> getLogLevelListByDomainId(String domainId) {
        List<Enum> logLevelList = Lists.newArrayList();

        //得到域中的所有应用对应的语言定义
        List<LanguageDef> langDefList = bizApplicationMapper.getLangListByDomainId(domainId);
        // Level definitions of every language returned for the domain are appended in mapper
        // order; if two entries name the same definition class, its levels appear twice because
        // nothing is de-duplicated here.
        for(LanguageDef languageDef: langDefList){
            logLevelList.addAll(DefineUtil.getDefList(languageDef.getLogLevelDefClass()));
        }
        return logLevelList;
    }

    @Override
    public List<BizApplication> getBizAppByFormatId(String id) {
        return bizApplicationMapper.getBizAppByFormatId(id);
    }

    @Override
    public List<BizApplication> getAllAppWithDomainName() {
        return  bizApplicationMapper.getAllAppWithDomainName();
    }
}
