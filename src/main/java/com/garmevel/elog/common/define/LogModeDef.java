/*
 * Three constants with no fields; since they are stored by name, renaming one changes which stored
 * text it matches.
 */
package com.garmevel.elog.common.define;

/**
 * How a log line is structured; stored by name.
 */
public enum LogModeDef {
    REGEX,
    SINGLE_LINE,
    JSON
}
