/*
 * YAML-bound alarm settings, including the CMS section that supplies the request URL.
 */
package com.garmevel.elog.alarm.config;

import com.garmevel.elog.alarm.config.subconfig.CMSConfig;

import lombok.Data;

@Data
public class AlarmConfig {
    private String alarmUrl;
    private CMSConfig cms;
    private  String env;
}
