/*
 * Each constant carries its own name as its value. AlarmRule.isAggregateTrigger tests against the
 * literal AGGREGATION, so the two must stay equal.
 */
package com.garmevel.elog.common.define;

/**
 * AGGREGATION rules alarm when a count is reached in a time window; REAL_TIME rules on each log.
 */
public enum AlarmTypeDef {
    AGGREGATION("AGGREGATION"),
    REAL_TIME("REAL_TIME");

    private String value;

    AlarmTypeDef(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
