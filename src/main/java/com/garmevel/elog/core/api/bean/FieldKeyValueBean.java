/*
 * Three plain strings; type is kept as text, not as an enum.
 */
package com.garmevel.elog.core.api.bean;

import lombok.Data;

/**
 * 日志解析出的一个字段: 字段名, 日志片段, 字段类型
 */

@Data
public class FieldKeyValueBean {

    private String key;

    private String value;

    private String type;

}
