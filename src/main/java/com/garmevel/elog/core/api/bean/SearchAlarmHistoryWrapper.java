/*
 * Lombok holder for an alarm id, an app name, and an int limit and offset that default to zero.
 */
package com.garmevel.elog.core.api.bean;

import lombok.Data;

@Data
public class SearchAlarmHistoryWrapper {

    private String searchAlarmId;

    private String appName;

    private int limit;

    private int offset;

}
