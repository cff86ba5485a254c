/*
 * Four plain strings with Lombok accessors; nothing is checked or defaulted, so an omitted value
 * stays null.
 */
package com.garmevel.elog.alarm.config.subconfig;

import lombok.Data;

/**
 * The "cms" part of alarm-config.yaml: where alarms are posted and the credentials sent with them.
 */
@Data
public class CMSConfig {
    private String requestUrl;
    private String account;
    private String password;
    private String apiKey;
}
