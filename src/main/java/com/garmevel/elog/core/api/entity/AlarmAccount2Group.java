/*
 * Link row joining one alarm account to one alarm group by ID.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class AlarmAccount2Group {

    private String id;

    private String accountId;

    private String groupId;
}
