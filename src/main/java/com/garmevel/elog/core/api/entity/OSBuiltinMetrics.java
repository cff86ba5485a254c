/*
 * One OS metric name with its human-readable description.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class OSBuiltinMetrics {

    private String id;

    /** metric name, e.g. cpu.idle */
    private String metric;

    private String description;
}
