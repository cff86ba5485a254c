/*
 * Adds a key and a type to the shared log format field, and can be built from a key/value bean
 * plus a sort position.
 */
package com.garmevel.elog.core.api.entity;

import com.garmevel.elog.common.entity.CommonLogFormatField;
import com.garmevel.elog.core.api.bean.FieldKeyValueBean;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString(callSuper = true)
public class LogFormatField extends CommonLogFormatField {
    /**
     * 字段key值
     */
    private String fieldKey;

    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * Copies the bean's key to fieldKey, its value to the inherited log fragment and its type to
     * fieldType.
     */
    public LogFormatField(FieldKeyValueBean kvBean, int sortNum) {
        this.setFieldKey(kvBean.getKey());
        this.setLogFragment(kvBean.getValue());
        this.setFieldType(kvBean.getType());
        this.setSortNum(sortNum);
    }
}
