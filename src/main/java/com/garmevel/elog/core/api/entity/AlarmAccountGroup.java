/*
 * Named alarm group; accounts and rules join it through link rows keyed by groupId.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class AlarmAccountGroup {

    private String id;

    /** 告警组名称 */
    private String name;
}
