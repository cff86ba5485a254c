/*
 * MyBatis mapper for log format fields: insert one field, and read or delete all fields of a log
 * format id.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.LogFormatField;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LogFormatFieldMapper {
    int insert(LogFormatField entity);
    List<LogFormatField> getAllFieldByLogFormatId(@Param("logFormatId") String logFormatId);
    void deleteAllFieldByLogFormatId(@Param("logFormatId") String logFormatId);
}
