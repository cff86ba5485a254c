/*
 * Holds the parameters for one log search: base conditions, index and type, order, from and size
 * paging, and a time range given as field, zone, bounds and format.
 */
package com.garmevel.elog.esearch.bean;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class ElogSearchBean {

    private List<BaseSearchCondition> baseSearchConditions = Lists.newArrayList();

    private String esIndex;

    /**
     * Defaults to "elog", and the conditions list starts empty rather than null.
     */
    private String esType = "elog";

    private String order;

    private int from;

    private int size;

    // 目标字段名
    private String timeField;

    private String timeZone;

    // base time
    private String startTime;

    private String endDate;

    private String rangeTimeFormat;


}
