/*
 * One monitored host of an application, with its domain, IP and host name.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class FlumeMonitorBean {

    private String id;

    private String appName;

    /** 应用域名称 */
    private String domain;

    private String ip;

    private String hostName;
}
