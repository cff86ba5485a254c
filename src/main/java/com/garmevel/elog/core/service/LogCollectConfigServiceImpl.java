/*
 * Service for log collection configurations, giving CRUD through LogCollectConfigMapper plus
 * lookups by application name, log format id and user-scoped paging. The user-scoped list and
 * count pass two callbacks to PermissionManageFacade.permit: the first queries with the current
 * user's id and the second with null in its place. The facade decides which callback runs for the
 * given user. Parameters marked with Lombok's @NonNull are checked for null on entry.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.LogCollectConfig;
import com.garmevel.elog.core.api.service.LogCollectConfigService;
import com.garmevel.elog.core.api.service.SearchAlarmService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.facade.PermissionManageFacade;
import com.garmevel.elog.core.mapper.LogCollectConfigMapper;

import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogCollectConfigServiceImpl implements LogCollectConfigService {
    private static final Logger log = LoggerFactory.getLogger(LogCollectConfigServiceImpl.class);

    @Autowired
    private LogCollectConfigMapper logCollectConfigMapper;

    @Autowired
    private SearchAlarmService searchAlarmService;

    @Autowired
    private PermissionManageFacade permissionManageFacade;

    @Override
    public int getCountByPaging(LogCollectConfig logCollectConfig) {
        return logCollectConfigMapper.getEntityCountByPaging(logCollectConfig);
    }

    @Override
    public List<LogCollectConfig> getEntityByPaging(int limit, int offset, LogCollectConfig logCollectConfig) {
        return logCollectConfigMapper.getEntityByPaging(limit, offset, logCollectConfig);
    }

    @Override
    public LogCollectConfig getEntityById(@NonNull String id) {
        return logCollectConfigMapper.getEntityById(id);
    }

    @Override
    public int addNew(@NonNull LogCollectConfig logCollectConfig) {
        // The generated id replaces any id on the incoming bean before the insert.
        logCollectConfig.setId(UUIDHexGenerator.generate());
        return logCollectConfigMapper.insert(logCollectConfig);
    }

    @Override
    public int updateById(@NonNull LogCollectConfig logCollectConfig) {
        return logCollectConfigMapper.updateEntityById(logCollectConfig);
    }

    @Override
    public int save(@NonNull LogCollectConfig logCollectConfig) {
        // A null or empty id means insert, which assigns a new id. Otherwise the row with that id
        // is updated.
        if (Strings.isNullOrEmpty(logCollectConfig.getId())) {
            return addNew(logCollectConfig);
        } else {
            return updateById(logCollectConfig);
        }
    }

    @Override
    public int deleteById(@NonNull String id) {
        return logCollectConfigMapper.deleteEntityById(id);
    }


    @Override
    public List<LogCollectConfig> getLogCollectConfig(LogCollectConfig logCollectConfig) {
        return logCollectConfigMapper.getLogCollectConfig(logCollectConfig);
    }

    @Override
    public LogCollectConfig getLogCollectConfigByAppName(@NonNull String appName) {
        return logCollectConfigMapper.getLogCollectConfigByAppName(appName);
    }

    @Override
    public List<LogCollectConfig> getLogCollectByPagingWithUserId(final String currentUserId, final int limit, final int offset, final LogCollectConfig logCollectConfig) {
        // Both callbacks use the same limit, offset and filter and differ only in the user id
        // given to the mapper, so the page shape stays the same whichever one permit runs.
        return permissionManageFacade.permit(currentUserId, new PermissionManageFacade.PermitInterface<List<LogCollectConfig>>() {
            @Override
            public List<LogCollectConfig> exe() {
                return logCollectConfigMapper.getEntityByPagingWithUserId(currentUserId, limit, offset, logCollectConfig);
            }
        }, new PermissionManageFacade.PermitInterface<List<LogCollectConfig>>() {
            @Override
            public List<LogCollectConfig> exe() {
                return logCollectConfigMapper.getEntityByPagingWithUserId(null, limit, offset, logCollectConfig);
            }
        });
    }

    @Override
    public int getLogCollectCountByPagingWithUserId(final String currentUserId, final LogCollectConfig logCollectConfig) {
        // Mirrors the paged list query with the same two callbacks, so counts and pages stay
        // consistent for the same user.
        return permissionManageFacade.permit(currentUserId, new PermissionManageFacade.PermitInterface<Integer>() {
            @Override
            public Integer exe() {
                return logCollectConfigMapper.getEntityCountByPagingWithUserId(currentUserId, logCollectConfig);
            }
        }, new PermissionManageFacade.PermitInterface<Integer>() {
            @Override
            public Integer exe() {
                return logCollectConfigMapper.getEntityCountByPagingWithUserId(null, logCollectConfig);
            }
        });

    }

    @Override
    public List<LogCollectConfig> getAllConfig() {
        // Passes a null filter bean to the mapper's getAllEntity.
        return logCollectConfigMapper.getAllEntity(null);
    }

    @Override
    public List<LogCollectConfig> getLogCollectConfigByFormatId(@NonNull String logFormatId) {
        return logCollectConfigMapper.getLogCollectConfigByFormatId(logFormatId);
    }
}
