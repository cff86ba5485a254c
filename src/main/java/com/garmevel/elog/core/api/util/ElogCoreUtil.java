/*
 * Reads the time settings from a log format and falls back to defaults when no format is given.
 */
package com.garmevel.elog.core.api.util;

import com.garmevel.elog.core.api.entity.LogFormat;

import java.time.ZoneId;

public class ElogCoreUtil {

    public static final String getTimeField(LogFormat logFormat){
        if(logFormat==null){
            // With no format, the time field defaults to "_collectTime".
            return "_collectTime";
        }
        return logFormat.fetchTimeField();
    }

    public static final ZoneId getTimeZoneId(LogFormat logFormat){
        if(logFormat==null){
            // With no format, times are read at a zero offset from UTC.
            return ZoneId.of("+00:00");
        }
        return  logFormat.fetchZoneId();
    }
}
