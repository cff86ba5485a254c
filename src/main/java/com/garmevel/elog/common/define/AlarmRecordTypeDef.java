/*
 * Two constant names with no fields or behaviour attached.
 */
package com.garmevel.elog.common.define;

public enum AlarmRecordTypeDef {
    SEARCH_ALARM,
    REAL_TIME_ALARM
}
