/*
 * Lombok holder for index, type and id arrays plus a ZoneId, all null until set.
 */
package com.garmevel.elog.core.api.bean;

import lombok.Data;

import java.time.ZoneId;

@Data
public class SearchByIdConditionWrapper {

    private String[] index;

    private String[] type;

    private String[] idArray;

    private ZoneId zoneId;

}
