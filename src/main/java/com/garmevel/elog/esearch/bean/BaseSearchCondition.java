/*
 * There is no no-arg constructor, so every subclass must pass the field up.
 */
package com.garmevel.elog.esearch.bean;

import lombok.Data;

/**
 * A search condition on one field.
 */
@Data
public class BaseSearchCondition {

    private String field;

    public BaseSearchCondition(String field) {
        this.field = field;
    }
}
