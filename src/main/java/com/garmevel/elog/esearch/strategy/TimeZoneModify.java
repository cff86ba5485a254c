/*
 * Converts date strings in the chosen fields by the configured time zone using DateUtil. A UTC
 * offset is used when no zone was given.
 */
package com.garmevel.elog.esearch.strategy;

import com.garmevel.elog.common.util.DateUtil;

import java.time.ZoneId;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeZoneModify extends AbstractResultFieldModify {

    private final static Logger log = LoggerFactory.getLogger(TimeZoneModify.class);

    private TimeZone timeZone;
    private static final TimeZone defaultTimeZone = TimeZone.getTimeZone(ZoneId.of("+00:00"));

    public TimeZoneModify(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String modify(String objBefore) {
        // A null zone is replaced on the first call and the replacement is stored, so later calls
        // reuse it.
        if (timeZone == null) {
            timeZone = defaultTimeZone;
        }
        String dateString = "";
        try {
            dateString = DateUtil.recoverDateByTimeZone(objBefore,timeZone);
        } catch (Exception e) {
            // On failure the error is logged and an empty string is returned, and that empty
            // string replaces the field's value.
            log.error("日期格式转换异常",e);
        }

        return dateString;
    }
}
