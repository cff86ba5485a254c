/*
 * SearchAlarm.comparison stores one of these; the constants carry no behaviour themselves.
 */
package com.garmevel.elog.common.define;

/**
 * How a search alarm compares a field with its threshold.
 */
public enum ComparisonDef {
    CONTAIN,
    GREAT_THAN,
    LESS_THAN,
    LESS_THAN_EQUAL,
    GREAT_THAN_EQUAL,
    REGULAR_EXPRESSION
}
