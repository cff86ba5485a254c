package com.garmevel.elog.core.api.entity;

/**
 * 告警组
 */

public class AlarmGroup {

}
