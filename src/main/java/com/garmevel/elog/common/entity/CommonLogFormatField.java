/*
 * Describes one field of a log format: its own id, its position (sortNum), the id of the owning
 * format and a log fragment. A field key and type are set through inherited BaseLogFormatField
 * setters. The static Builder turns a ResultSet row into an instance, and equals and hashCode
 * follow the same null-safe 59/43 pattern as CommonLogFormat.
 */
package com.garmevel.elog.common.entity;

import com.garmevel.elog.common.db.ResultObjectBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CommonLogFormatField extends BaseLogFormatField {
    private String id;
    private int sortNum;
    private String logFormatId;    //即对应的commonLogFormatId
    private String logFragment;  //日志片段

    public String getId() {
        return id;
    }

    public int getSortNum() {
        return sortNum;
    }

    public String getLogFormatId() {
        return logFormatId;
    }

    public String getLogFragment() {
        return logFragment;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public void setLogFormatId(String logFormatId) {
        this.logFormatId = logFormatId;
    }

    public void setLogFragment(String logFragment) {
        this.logFragment = logFragment;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CommonLogFormatField)) return false;
        CommonLogFormatField other = (CommonLogFormatField) o;
        if (!other.canEqual(this)) return false;
        Object this$id = this.getId();
        Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        if (this.getSortNum() != other.getSortNum()) return false;
        Object this$logFormatId = this.getLogFormatId();
        Object other$logFormatId = other.getLogFormatId();
        if (this$logFormatId == null ? other$logFormatId != null : !this$logFormatId.equals(other$logFormatId))
            return false;
        Object this$logFragment = this.getLogFragment();
        Object other$logFragment = other.getLogFragment();
        if (this$logFragment == null ? other$logFragment != null : !this$logFragment.equals(other$logFragment))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof CommonLogFormatField;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        result = result * PRIME + this.getSortNum();
        Object $logFormatId = this.getLogFormatId();
        result = result * PRIME + ($logFormatId == null ? 43 : $logFormatId.hashCode());
        Object $logFragment = this.getLogFragment();
        result = result * PRIME + ($logFragment == null ? 43 : $logFragment.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes the BaseLogFormatField text via super.toString(), which equals and hashCode do
        // not consult.
        return "CommonLogFormatField(super=" + super.toString() + ", id=" + this.getId() + ", sortNum=" + this.getSortNum() + ", logFormatId=" + this.getLogFormatId() + ", logFragment=" + this.getLogFragment() + ")";
    }

    /**
     * Reads only sortNum, fieldKey and fieldType from the current row. id, logFormatId and
     * logFragment stay null on the built object. getInt returns 0 for a SQL NULL sortNum.
     */
    public static final ResultObjectBuilder<CommonLogFormatField> Builder = new ResultObjectBuilder<CommonLogFormatField>() {
        @Override
        public CommonLogFormatField build(ResultSet resultset) throws SQLException {
            CommonLogFormatField formatField = new CommonLogFormatField();
            formatField.setSortNum(resultset.getInt("sortNum"));
            formatField.setFieldKey(resultset.getString("fieldKey"));
            formatField.setFieldType(resultset.getString("fieldType"));
            return formatField;
        }
    };

}
