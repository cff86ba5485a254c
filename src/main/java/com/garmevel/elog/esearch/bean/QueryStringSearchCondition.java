/*
 * equals, hashCode and toString cover queryString only and leave out the inherited field; there is
 * no no-arg constructor.
 */
package com.garmevel.elog.esearch.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A simple query string matched against one field.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
@Data
public class QueryStringSearchCondition extends BaseSearchCondition {

    private String queryString;

    public QueryStringSearchCondition(String field, String queryString) {
        super(field);
        this.queryString = queryString;
    }
}
