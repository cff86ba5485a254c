package com.garmevel.elog.common.entity;

import lombok.Data;

/**
 * The falcon host group of a host.
 */
@Data
public class FalconGroup2Host {
    private String groupId;
}
