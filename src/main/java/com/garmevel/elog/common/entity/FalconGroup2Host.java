/*
 * Single-field Lombok bean holding a falcon group ID, with both constructors.
 */
package com.garmevel.elog.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The falcon host group of a host.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FalconGroup2Host {
    private String groupId;
}
