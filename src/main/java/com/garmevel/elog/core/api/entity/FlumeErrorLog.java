/*
 * One error recorded for an application on a host, with its creation time.
 */
package com.garmevel.elog.core.api.entity;

import java.util.Date;

import lombok.Data;

@Data
public class FlumeErrorLog {

    private String id;

    private String appName;

    private String ip;

    private String errorMsg;

    private Date createTime;
}
