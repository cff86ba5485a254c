/*
 * MyBatis mapper for log formats, adding an unfiltered read to CoreMapper.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.LogFormat;

import java.util.List;

public interface LogFormatMapper extends CoreMapper<LogFormat> {
    List<LogFormat> getAllEntity();
}
