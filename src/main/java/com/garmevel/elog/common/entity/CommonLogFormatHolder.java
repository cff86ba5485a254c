/*
 * Extends a CommonLogFormat with a map of CommonLogFormatField objects keyed by Integer, built
 * from an existing format plus that map.
 */
package com.garmevel.elog.common.entity;

import com.garmevel.elog.common.util.ElogUtil;

import java.util.Map;

public class CommonLogFormatHolder extends CommonLogFormat {
    private Map<Integer, CommonLogFormatField> fieldMap;

    @Override
    public String toString() {
        String s = super.toString();
        s += "[ fieldMap" + fieldMap + "]";
        return s;
    }

    /**
     * Passes this and the given format to ElogUtil.copyProperties to fill the inherited settings,
     * then keeps the map reference as given, without copying it.
     */
    public CommonLogFormatHolder(CommonLogFormat commonLogFormat, Map<Integer, CommonLogFormatField> fieldMap) {
        ElogUtil.copyProperties(this, commonLogFormat);
        this.fieldMap = fieldMap;
    }

    public Map<Integer, CommonLogFormatField> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<Integer, CommonLogFormatField> fieldMap) {
        this.fieldMap = fieldMap;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CommonLogFormatHolder)) return false;
        CommonLogFormatHolder other = (CommonLogFormatHolder) o;
        if (!other.canEqual(this)) return false;
        Object this$fieldMap = this.getFieldMap();
        Object other$fieldMap = other.getFieldMap();
        if (this$fieldMap == null ? other$fieldMap != null : !this$fieldMap.equals(other$fieldMap)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof CommonLogFormatHolder;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $fieldMap = this.getFieldMap();
        result = result * PRIME + ($fieldMap == null ? 43 : $fieldMap.hashCode());
        return result;
    }
}
