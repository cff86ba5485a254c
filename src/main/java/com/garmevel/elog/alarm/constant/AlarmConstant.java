package com.garmevel.elog.alarm.constant;

/**
 * Same three values as com.garmevel.elog.common.config.AlarmConstant; change both together.
 */
public class AlarmConstant {

    public static final String ELOG_MONITOR = "elog组件检查";

    public static final String ELOG_SEARCH_ALARM = "日志系统告警（查询告警）";

    public static final String AND_CONNECTOR = "&";
}
