/*
 * Links each language to the enum of its log levels, so callers can list them through
 * getLogLevelDefClass().getEnumConstants(). For JAVA this yields TRACE through ERROR in
 * declaration order.
 */
package com.garmevel.elog.common.define;

/**
 * The language an application is written in, with the enum of the log levels it uses.
 */
public enum LanguageDef {
    JAVA(JavaLogLevelDef.class);

    private Class<? extends Enum> logLevelDefClass;

    LanguageDef(Class<? extends Enum> logLevelDefClass) {
        this.logLevelDefClass = logLevelDefClass;
    }

    public Class<? extends Enum> getLogLevelDefClass() {
        return logLevelDefClass;
    }

    public enum JavaLogLevelDef {
        TRACE, DEBUG, INFO, WARN, ERROR
    }
}
