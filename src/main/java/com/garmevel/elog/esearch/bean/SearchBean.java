/*
 * Mutable request bean with these defaults unless set: from 0, size 10, time field _collectTime
 * and time zone UTC.
 */
package com.garmevel.elog.esearch.bean;

import com.garmevel.elog.core.api.bean.CustomCondition;

import java.util.List;

import lombok.Data;

/**
 * Conditions of ElogSearchService.search: text searched in _log, custom field conditions, one ip,
 * paging and order ("desc" by default).
 */
@Data
public class SearchBean {

    private String searchString;

    private List<CustomCondition> customConditionList;

    private String ip;

    private String order;

    private int from;

    private int size = 10;

    private String timeField = "_collectTime";

    private String timeZone = "UTC";
}
