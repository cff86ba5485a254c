/*
 * Date and time helpers for log handling. They format Date values and epoch seconds with
 * DEFAULT_PATTERN, move such strings from UTC into another zone, and turn epoch or patterned log
 * timestamps into epoch milliseconds or a zone ID. Methods that parse DEFAULT_PATTERN strings read
 * them as UTC unless a zone is given. Methods built on SimpleDateFormat or Calendar use the JVM
 * default zone, so the two groups agree only when that zone is UTC. recoverDateByTimeZone and
 * recoveryDateByZone feed timeMillis into a zone-shifted string; every field is a constant, so the
 * methods share no mutable state.
 */
package com.garmevel.elog.common.util;

import com.google.common.base.Strings;
import com.garmevel.elog.common.define.TimeFormatDef;
import com.garmevel.elog.common.exception.ElogCommonException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import org.joda.time.DateTimeZone;

public class DateUtil {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_MM_DD_HH_MM = "MM-dd HH:mm";
    public static final int DEFAULT_ES_RETENTION_DAY = 12;

    public static final TimeZone DEFAULT_UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    public static final ZoneId DEFAULT_UTC_ZONE_ID = ZoneId.of("UTC");

    public static final Date newDate() {
        return new Date();
    }

    /**
     * Sets the 12-hour field to minus the retention constant, and the lenient calendar rolls that
     * value back across the AM/PM half. An AM input lands at noon of the previous day and a PM
     * input at midnight of the same day, with minutes and seconds zeroed and formatted in the JVM
     * default zone.
     */
    public static String getStartDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR, -DEFAULT_ES_RETENTION_DAY);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return getDate(calendar.getTime());
    }

    /**
     * Sets the 12-hour field to 11 and minutes and seconds to 59, so the result reads 11:59:59
     * within the input's own AM or PM half.
     */
    public static String getEndDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR, DEFAULT_ES_RETENTION_DAY - 1);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return getDate(calendar.getTime());
    }

    /**
     * Formats in the JVM default zone; building a new formatter per call means no SimpleDateFormat
     * instance is shared between threads.
     */
    public static String getDate(Date date) {
        return new SimpleDateFormat(DEFAULT_PATTERN).format(date);
    }

    public static String format2DataString(long unixTimeStamp) {
        // Input is epoch seconds, so 1 becomes 1000 ms; the result is rendered in the JVM default
        // zone.
        Date date = new Date(unixTimeStamp * 1000);
        return new SimpleDateFormat(DEFAULT_PATTERN).format(date);
    }

    /**
     * 时区设置
     *
     * @param recoverDate 日期字符串
     * @param timeZone    utc时区 或 +08:00
     */
    public static String recoverDateByTimeZone(String recoverDate, String timeZone) {
        // Null or empty input is returned as given, without parsing.
        if (Strings.isNullOrEmpty(recoverDate) || Strings.isNullOrEmpty(timeZone)) {
            return recoverDate;
        }
        // The text is read as UTC wall time, then the same instant is shown in the target zone:
        // 00:00:00 with "+08:00" comes out as 08:00:00. An unknown zone ID or text not in
        // DEFAULT_PATTERN throws.
        Long timeMillis = DateUtil.timeMillis(recoverDate);
        ZonedDateTime recover = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneId.of(timeZone));
        return DateTimeFormatter.ofPattern(DEFAULT_PATTERN).format(recover);
    }

    public static String recoverDateByTimeZone(String recoverDate, TimeZone timeZone) {
        return recoverDateByTimeZone(recoverDate, timeZone.getID());
    }

    /**
     * 当前时间戳（秒）
     */
    public static long getGMTTime() {
        // Integer division drops the milliseconds.
        return System.currentTimeMillis() / 1000;
    }


    public static String getNowStartDate() {
        return getStartDate(newDate());
    }

    public static Long getFormatTime(String datePattern, String dateString, String timeZone) {
        // A bare "Z" is rewritten to "UTC" before any zone lookup.
        if ("Z".equals(timeZone)) {
            timeZone = "UTC";
        }
        // The returned zone is discarded; the call only makes Joda throw IllegalArgumentException
        // for an ID it cannot resolve.
        DateTimeZone.forID(timeZone);
        if (datePattern.equals(TimeFormatDef.ms.name())) {
            // Returns the epoch value minus the zone's raw offset, which ignores daylight saving;
            // with +08:00 this subtracts 28,800,000 ms.
            return Long.parseLong(dateString) - TimeZone.getTimeZone(ZoneId.of(timeZone)).getRawOffset();
        } else if (datePattern.equals(TimeFormatDef.et.name())) {
            // Same as the ms case, but the input is epoch seconds and is scaled to milliseconds
            // first.
            return Long.parseLong(dateString) * 1000 - TimeZone.getTimeZone(ZoneId.of(timeZone)).getRawOffset();
        } else {
            // Any other value is treated as a DateTimeFormatter pattern. withZone supplies the
            // zone when the text carries none, and the English locale resolves month and day
            // names.
            DateTimeFormatter ftf = DateTimeFormatter.ofPattern(datePattern).withZone(ZoneId.of(timeZone)).withLocale(Locale.ENGLISH);
            ZonedDateTime time = ZonedDateTime.parse(dateString, ftf);
            return time.toInstant().toEpochMilli();
        }
    }

    //根据日期判断时区
    public static String getFormatTimeZone(String datePattern, String dateString) {
        // The two epoch formats are told apart only by length, 13 characters for milliseconds and
        // 10 for seconds. Both are reported as "+00:00", and the characters are not checked to be
        // digits.
        if (datePattern.equals(TimeFormatDef.ms.name())) {
            if (dateString.length() == 13) {
                return "+00:00";
            } else {
                throw new ElogCommonException("datePattern [" + datePattern + "] not match dateString [" + dateString + "], for dateString length not 13");
            }
        } else if (datePattern.equals(TimeFormatDef.et.name())) {
            if (dateString.length() == 10) {
                return "+00:00";
            } else {
                throw new ElogCommonException("datePattern [" + datePattern + "] not match dateString [" + dateString + "], for dateString length not 10");
            }
        } else {
            ZonedDateTime zoneDate = null;
            try {
                // First try: the text must carry its own zone or offset, or parsing fails.
                DateTimeFormatter ftf = DateTimeFormatter.ofPattern(datePattern, Locale.ENGLISH);
                zoneDate = ZonedDateTime.parse(dateString, ftf);
            } catch (Exception e) {
                try {
                    // Fallback: text without a zone is parsed with Z as the default, so the
                    // returned ID is "Z".
                    DateTimeFormatter ftf = DateTimeFormatter.ofPattern(datePattern, Locale.ENGLISH).withZone(ZoneId.of("Z"));
                    zoneDate = ZonedDateTime.parse(dateString, ftf);
                } catch (Exception e2) {
                    throw new ElogCommonException("无法转换的日期 datePattern:" + datePattern + " dateString:" + dateString);
                }
            }
            ZoneId zoneId = zoneDate.getZone();
            return zoneId.getId();
        }
    }

    public static String formatDefault(Date alarmTime) {
        return new SimpleDateFormat(DEFAULT_PATTERN).format(alarmTime);
    }

    public static String getDayBeforeNowAtUtc(int retentionDay) {
        ZonedDateTime utc = ZonedDateTime.now(DEFAULT_UTC_ZONE_ID);
        // Current UTC wall time minus whole days; with 7, the result is seven days back at the
        // same clock time.
        return DateTimeFormatter.ofPattern(DEFAULT_PATTERN).format(utc.minusDays(retentionDay));
    }

    public static String getNumHourBeforeNowAtUtc(int retentionHour) {
        ZonedDateTime utc = ZonedDateTime.now(DEFAULT_UTC_ZONE_ID);
        return DateTimeFormatter.ofPattern(DEFAULT_PATTERN).format(utc.minusHours(retentionHour));
    }

    public static Long timeMillis(String timeStr, ZoneId zoneId) {
        // Parses DEFAULT_PATTERN text in the given zone, and the seconds are scaled by 1000. Text
        // that does not match the pattern throws DateTimeParseException.
        ZonedDateTime s = ZonedDateTime.from(DateTimeFormatter.ofPattern(DEFAULT_PATTERN).withZone(zoneId).parse(timeStr));
        return s.toEpochSecond() * 1000;
    }

    public static Long timeEpochMillis(String timeStr, String timeZone) {
        // Unlike timeMillis, null or empty input yields null instead of an exception; timeZone
        // goes straight to ZoneId.of.
        if (Strings.isNullOrEmpty(timeStr)) {
            return null;
        }
        ZonedDateTime s = ZonedDateTime.from(DateTimeFormatter.ofPattern(DEFAULT_PATTERN).withZone(ZoneId.of(timeZone)).parse(timeStr));
        return s.toEpochSecond() * 1000;
    }


    public static Long timeMillis(String timeStr) {
        // Callers without a zone get UTC, and recoverDateByTimeZone relies on this.
        return timeMillis(timeStr, DEFAULT_UTC_ZONE_ID);
    }

    public static void validDateFormat(String sTime) {
        // Null or empty input passes. SimpleDateFormat is lenient by default, so out-of-range
        // fields roll over rather than fail, and parse(String) ignores trailing text; only text it
        // cannot read from the start is rejected.
        if (!Strings.isNullOrEmpty(sTime)) {
            try {
                new SimpleDateFormat(DEFAULT_PATTERN).parse(sTime);
            } catch (ParseException e) {
                throw new IllegalArgumentException("日期" + sTime + "格式有误，无法转换为" + DEFAULT_PATTERN);
            }
        }
    }


    public static Function<String, String> recoveryDateByZone(String timeZone) {
        // Binds the zone so the same conversion can be applied to many strings, for example in a
        // stream map.
        return recoverTime -> DateUtil.recoverDateByTimeZone(recoverTime, timeZone);
    }

    public static int getTimeSecond(int hour, int minute, int second) {
        // Hour 24 is accepted, and the lenient calendar rolls it to 00 of the next day.
        if (hour < 0 || hour > 24) {
            throw new IllegalArgumentException("时刻错误");
        }
        // The calendar starts at the current moment in the default zone, so the result is today's
        // date at the given clock time, in epoch seconds cast to int.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.MILLISECOND, 0);
        return (int) (cal.getTimeInMillis() / 1000);
    }

}
