/*
 * Two-string Lombok bean; fieldType is kept as free text.
 */
package com.garmevel.elog.common.entity;

import lombok.Data;

/**
 * Key and index type of one log field.
 */
@Data
public class BaseLogFormatField {
    private String fieldKey;
    private String fieldType;
}
