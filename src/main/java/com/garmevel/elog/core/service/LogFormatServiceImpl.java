/*
 * Manages log parsing formats through LogFormatMapper and keeps each format's field list in step
 * through LogFormatFieldService. An app name resolves to its collect config, then to that config's
 * format id, then to the format itself. Deleting a format is refused while any collect config
 * still points at it. The two-argument save runs in a fixed order: validate, upsert the format (an
 * insert assigns the id), delete the stored fields, then re-add the submitted ones under that id.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garmevel.elog.common.define.LogModeDef;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.entity.LogCollectConfig;
import com.garmevel.elog.core.api.entity.LogFormat;
import com.garmevel.elog.core.api.entity.LogFormatField;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.LogCollectConfigService;
import com.garmevel.elog.core.api.service.LogFormatFieldService;
import com.garmevel.elog.core.api.service.LogFormatService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.LogFormatMapper;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LogFormatServiceImpl implements LogFormatService {

    private static final Logger log = LoggerFactory.getLogger(LogFormatServiceImpl.class);

    @Autowired
    private LogFormatMapper logFormatMapper;
    @Autowired
    private LogFormatFieldService logFormatFieldService;
    @Autowired
    private LogCollectConfigService logCollectConfigService;

    /**
     * Takes the same filter entity as getEntityByPaging, so a page and its total count describe
     * the same result set.
     */
    @Override
    public int getCountByPaging(LogFormat logFormat) {
        return logFormatMapper.getEntityCountByPaging(logFormat);
    }

    @Override
    public List<LogFormat> getEntityByPaging(int limit, int offset, LogFormat logFormat) {
        return logFormatMapper.getEntityByPaging(limit, offset, logFormat);
    }

    @Override
    public LogFormat getEntityById(String id) {
        // A null id fails here with NullPointerException before any query runs. An empty string
        // passes through to the mapper.
        Preconditions.checkNotNull(id);
        return logFormatMapper.getEntityById(id);
    }

    @Override
    public int addNew(LogFormat logFormat) {
        // Any id already on the entity is overwritten with a new one. The caller's object keeps
        // that id afterwards, and the two-argument save reads it back to link fields.
        logFormat.setId(UUIDHexGenerator.generate());
        return logFormatMapper.insert(logFormat);
    }

    @Override
    public int updateById(LogFormat logFormat) {
        // Only null is rejected here; save sends empty ids to addNew instead.
        Preconditions.checkNotNull(logFormat.getId());
        return logFormatMapper.updateEntityById(logFormat);
    }

    @Override
    public int save(LogFormat logFormat) {
        // A null or "" id means insert. Any other id means update.
        if (Strings.isNullOrEmpty(logFormat.getId())) {
            return addNew(logFormat);
        } else {
            return updateById(logFormat);
        }
    }

    @Override
    public int deleteById(@NonNull String id) {
        Preconditions.checkNotNull(id);
        // A filter entity with only logFormatId set selects every collect config that uses this
        // format.
        LogCollectConfig logCollectConfig = new LogCollectConfig();
        logCollectConfig.setLogFormatId(id);
        List<LogCollectConfig> logCollectConfigList = logCollectConfigService.getLogCollectConfig(logCollectConfig);
        // If any config uses the format, nothing is deleted. The message lists their app names;
        // for example, configs for apps a and b print as "[a, b]".
        if (!logCollectConfigList.isEmpty()) {
            List<String> bizAppNames = Lists.newArrayList();
            for (LogCollectConfig tmpConfig : logCollectConfigList) {
                bizAppNames.add(tmpConfig.getAppName());
            }
            throw new ElogBizException("规则已被" + bizAppNames + "使用");
        }
        return logFormatMapper.deleteEntityById(id);
    }

    @Override
    public List<LogFormat> getAllLogFormat() {
        return logFormatMapper.getAllEntity();
    }

    @Override
    public String getTimeZone(@NonNull String appName) {
        // Falls back to "+00:00" when the app has no config, the config has no format, or the
        // format's time zone is null or empty.
        LogFormat logFormat = getLogFormatByAppName(appName);
        if (Objects.isNull(logFormat)) {
            return "+00:00";
        }
        if (Strings.isNullOrEmpty(logFormat.getTimeZone())) {
            return "+00:00";
        }
        return logFormat.getTimeZone();
    }

    @Override
    public LogFormat getLogFormatByAppName(@NonNull String appName) {
        // Returns null at either missing link rather than throwing, and getTimeZone relies on
        // that.
        LogCollectConfig logCollectConfig = logCollectConfigService.getLogCollectConfigByAppName(appName);
        if (Objects.isNull(logCollectConfig)) {
            return null;
        }
        String logFormatId = logCollectConfig.getLogFormatId();
        if (Strings.isNullOrEmpty(logFormatId)) {
            return null;
        }
        return getEntityById(logFormatId);
    }

    @Override
    public void save(LogFormat logFormat, List<LogFormatField> logFormatFields) {
        // Computed once and shared: single-line formats skip field validation and field saving
        // entirely.
        boolean singleLineMode = LogModeDef.SINGLE_LINE.equals(logFormat.getLogMode());
        // 1. 校验
        validate(logFormat, logFormatFields, singleLineMode);
        // 2. 保存规则
        save(logFormat);
        // 3. 删除字段
        String logFormatId = logFormat.getId();
        // After save the id is normally set, because addNew assigns one. Old fields are removed
        // before re-adding, so the stored list ends up exactly equal to the submitted one.
        if (!Strings.isNullOrEmpty(logFormatId)) {
            logFormatFieldService.deleteFormatFieldsByFormatId(logFormatId);
        }
        // 4. 保存字段
        if (!singleLineMode) {
            // This check runs after the format was saved and its old fields were deleted. The
            // resulting IllegalArgumentException rolls all of that back.
            Preconditions.checkArgument(!logFormatFields.isEmpty(), "请先操作日志解析");
            for (LogFormatField formatField : logFormatFields) {
                logFormatFieldService.addNew(formatField, logFormatId);
            }
        }
    }

    /**
     * Checks a time source first: either collect time is used or a time field is named. In
     * multi-line mode it then rejects duplicate field keys and checks that the named time field
     * exists, is typed "date", and that its sample fragment parses with the format's time format
     * and zone.
     */
    private void validate(LogFormat logFormat, List<LogFormatField> logFormatFields, boolean singleLineMode) {
        boolean useCollectTime = logFormat.isUseCollectTime();
        String timeField = logFormat.getTimeField();
        if (!useCollectTime) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(timeField), "不使用系统时间时需要指定时间字段");
        }
        // Keys seen so far. For example, the keys "ts", "msg", "ts" fail on the third field.
        Set<String> keySet = Sets.newHashSet();
        boolean hasMatchedTimeField = false;
        if (!singleLineMode) {
            for (LogFormatField formatField : logFormatFields) {

                String fieldKey = formatField.getFieldKey();
                if (keySet.contains(fieldKey)) {
                    throw new ElogBizException("重复的字段 " + fieldKey);
                }
                keySet.add(fieldKey);
                // 日期格式校验
                if (timeField != null && timeField.equals(fieldKey)) {
                    hasMatchedTimeField = true;
                    if (!formatField.getFieldType().equals("date")) {
                        throw new ElogBizException(timeField + "字段的类型必须为" + "date");
                    }
                    String timeValue = formatField.getLogFragment();
                    String timeFormat = logFormat.getTimeFormat();
                    if (Strings.isNullOrEmpty(timeFormat)) {
                        throw new ElogBizException("指定了时间字段[" + timeField + "], 必须输入日期格式");
                    }
                    try {
                        // The field's sample log fragment must parse with the given format and
                        // zone. Any exception becomes one generic business error, and its cause is
                        // dropped.
                        DateUtil.getFormatTime(timeFormat, timeValue, logFormat.getTimeZone());
                    } catch (Exception e) {
                        throw new ElogBizException("日期校验不通过");
                    }
                }
            }
            // Inside this branch hasMatchedTimeField is false, so checkState always throws
            // IllegalStateException. When useCollectTime is true, a named but unmatched time field
            // is accepted.
            if (!useCollectTime && !hasMatchedTimeField) {
                Preconditions.checkState(hasMatchedTimeField, "选择的时间字段在解析中不存在");
            }
        }
    }
}
