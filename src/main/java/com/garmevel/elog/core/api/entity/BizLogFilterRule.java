/*
 * Stored form of a routing rule, with an id and a last update time added.
 */
package com.garmevel.elog.core.api.entity;

import java.util.Date;

import lombok.Data;

@Data
public class BizLogFilterRule {

    private String id;

    private String appName;

    /** 过滤表达式 */
    private String expression;

    /** 过滤后进入的队列 */
    private String queueName;

    private Date updateTime;
}
