/*
 * Named monitor content for one application, held as plain strings.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class MonitorConfig {

    private String id;

    private String appName;

    private String name;

    private String content;
}
