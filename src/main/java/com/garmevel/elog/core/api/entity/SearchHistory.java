/*
 * One search statement a user ran, stamped with its time.
 */
package com.garmevel.elog.core.api.entity;

import java.util.Date;

import lombok.Data;

@Data
public class SearchHistory {

    private String id;

    private String userId;

    /** 查询语句 */
    private String search;

    private Date createTime;
}
