/*
 * Plain constant names; no conversion logic is attached here.
 */
package com.garmevel.elog.common.define;

/**
 * Time formats that are not date patterns: ms is epoch milliseconds, et is epoch seconds.
 */
public enum TimeFormatDef {
    ms,
    et
}
