/*
 * Link row joining one alarm rule to one alarm group by ID.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class AlarmRule2Group {

    private String id;

    private String ruleId;

    private String groupId;
}
