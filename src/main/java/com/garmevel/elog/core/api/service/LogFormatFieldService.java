/*
 * Log format field access: adding fields, listing or deleting the fields of a format, and fetching
 * an application's columns.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.LogFormatField;

import java.util.List;

import lombok.NonNull;

public interface LogFormatFieldService {

    int addNew(LogFormatField logFormatField);

    List<LogFormatField> getAllFieldByLogFormatId(String formatId);

    void deleteFormatFieldsByFormatId(String formatId);

    void addNew(LogFormatField field, String formatId);

    List<LogFormatField> getColumns(@NonNull String appName);
}
