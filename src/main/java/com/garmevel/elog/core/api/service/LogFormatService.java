/*
 * Log format access on CoreService, plus saving a format with its fields and looking up an
 * application's format and time zone.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.LogFormat;
import com.garmevel.elog.core.api.entity.LogFormatField;

import java.util.List;

import lombok.NonNull;

public interface LogFormatService extends CoreService<LogFormat> {
    void save(LogFormat logFormat, List<LogFormatField> logFormatFields);

    List<LogFormat> getAllLogFormat();

    String getTimeZone(@NonNull String appName);

	LogFormat getLogFormatByAppName(@NonNull String appName);
}
