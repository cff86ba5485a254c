/*
 * Carries an advanced search request: raw JSON query text, offset and limit paging, and the target
 * index names.
 */
package com.garmevel.elog.esearch.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 高级搜索
 */
@Data
@ToString
@EqualsAndHashCode
public class AdvancedSearchBean {

    private String jsonString;

    private int offset;

    private int limit;

    // 高级搜索涉及的索引
    private String[] indices;

}
