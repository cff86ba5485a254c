/*
 * Named set of four RMS codes; every field is a plain string with no checks.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class RMSAlarmConfig {

    /** what AlarmRule.rmsAlarmId refers to */
    private String id;

    private String name;

    private String rmsProjectCode;

    private String rmsPointCode;

    private String rmsErrorCode;

    private String rmsLevel;
}
