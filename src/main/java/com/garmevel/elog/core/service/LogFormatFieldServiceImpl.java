/*
 * Transactional service for the fields that make up a log format, stored in LogFormatFieldMapper
 * and keyed by format id. It can add fields with generated ids, list or delete every field of a
 * format, and resolve an application's columns through that application's collection config.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garmevel.elog.core.api.entity.LogCollectConfig;
import com.garmevel.elog.core.api.entity.LogFormatField;
import com.garmevel.elog.core.api.service.LogCollectConfigService;
import com.garmevel.elog.core.api.service.LogFormatFieldService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.LogFormatFieldMapper;

import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LogFormatFieldServiceImpl implements LogFormatFieldService {
    private static final Logger log = LoggerFactory.getLogger(LogFormatFieldServiceImpl.class);
    @Autowired
    private LogFormatFieldMapper logFormatFieldMapper;

    @Autowired
    private LogCollectConfigService logCollectConfigService;

    @Override
    public int addNew(LogFormatField formatField) {
        // The generated id overwrites any id already on the field.
        formatField.setId(UUIDHexGenerator.generate());
        return logFormatFieldMapper.insert(formatField);
    }

    @Override
    public List<LogFormatField> getAllFieldByLogFormatId(String logFormatId) {
        return logFormatFieldMapper.getAllFieldByLogFormatId(logFormatId);
    }

    @Override
    public void deleteFormatFieldsByFormatId(String logFormatId) {
        // Deletes every field under the format id in one call, for example to clear a format
        // before adding its fields again.
        logFormatFieldMapper.deleteAllFieldByLogFormatId(logFormatId);
    }

    @Override
    public void addNew(LogFormatField formatField, String logFormatId) {
        formatField.setLogFormatId(logFormatId);
        addNew( formatField);
    }

    @Override
    public List<LogFormatField> getColumns(@NonNull String appName) {
        List<LogFormatField> fields = Lists.newArrayList();
        LogCollectConfig logCollectConfig = logCollectConfigService.getLogCollectConfigByAppName(appName);
        if(logCollectConfig != null && !Strings.isNullOrEmpty(logCollectConfig.getLogFormatId())) {
            String logFormatId = logCollectConfig.getLogFormatId();
            fields = logFormatFieldMapper.getAllFieldByLogFormatId(logFormatId);
        }
        return fields;
    }
}
