/*
 * Serializable; every field, timestamp and value included, is kept as a string.
 */
package com.garmevel.elog.common.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * One falcon metric sample as the falcon agent reports it.
 */
@Data
public class FalconMetricValue implements Serializable {
    private String endpoint;
    private String metric;
    private String tags;
    private String timestamp;
    private String value;
}
