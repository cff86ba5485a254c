/*
 * Holds one log format definition: the regular expression, mode, time settings, topic and
 * application used to parse a log source. Values arrive through setters, either from callers or
 * from the static Builder, which maps one JDBC ResultSet row to a new instance. equals and
 * hashCode cover all ten fields, and the canEqual hook lets subclasses such as
 * CommonLogFormatHolder refuse equality with plain instances in both directions.
 */
package com.garmevel.elog.common.entity;

import com.google.common.base.Strings;
import com.garmevel.elog.common.db.ResultObjectBuilder;
import com.garmevel.elog.common.define.LogModeDef;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CommonLogFormat {
    private String id;             //id
    private String regularExp;     //正则表达式
    /**
     * Stays null when the logMode column is null or empty; see Builder.
     */
    private LogModeDef logMode;         //日志模式
    private String timeFormat;     //时间格式
    private String timeZone;      //时间的时区
    private String topic;
    private boolean useCollectTime;  //用于表示是否使用采集到的时间,不使用原文中的时间
    private String appName;        //应用名
    /**
     * Compared, hashed and printed like the other fields, but Builder never reads it from a row,
     * so it stays null unless a caller sets it.
     */
    private String exIndex;
    private String timeField;       //时间字段

    public String getId() {
        return id;
    }

    public String getRegularExp() {
        return regularExp;
    }

    public LogModeDef getLogMode() {
        return logMode;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isUseCollectTime() {
        return useCollectTime;
    }

    public String getAppName() {
        return appName;
    }

    public String getExIndex() {
        return exIndex;
    }

    public String getTimeField() {
        return timeField;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRegularExp(String regularExp) {
        this.regularExp = regularExp;
    }

    public void setLogMode(LogModeDef logMode) {
        this.logMode = logMode;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setUseCollectTime(boolean useCollectTime) {
        this.useCollectTime = useCollectTime;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setExIndex(String exIndex) {
        this.exIndex = exIndex;
    }

    public void setTimeField(String timeField) {
        this.timeField = timeField;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CommonLogFormat)) return false;
        CommonLogFormat other = (CommonLogFormat) o;
        if (!other.canEqual(this)) return false;
        Object this$id = this.getId();
        Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        Object this$regularExp = this.getRegularExp();
        Object other$regularExp = other.getRegularExp();
        if (this$regularExp == null ? other$regularExp != null : !this$regularExp.equals(other$regularExp))
            return false;
        Object this$logMode = this.getLogMode();
        Object other$logMode = other.getLogMode();
        if (this$logMode == null ? other$logMode != null : !this$logMode.equals(other$logMode)) return false;
        Object this$timeFormat = this.getTimeFormat();
        Object other$timeFormat = other.getTimeFormat();
        if (this$timeFormat == null ? other$timeFormat != null : !this$timeFormat.equals(other$timeFormat))
            return false;
        Object this$timeZone = this.getTimeZone();
        Object other$timeZone = other.getTimeZone();
        if (this$timeZone == null ? other$timeZone != null : !this$timeZone.equals(other$timeZone)) return false;
        Object this$topic = this.getTopic();
        Object other$topic = other.getTopic();
        if (this$topic == null ? other$topic != null : !this$topic.equals(other$topic)) return false;
        if (this.isUseCollectTime() != other.isUseCollectTime()) return false;
        Object this$appName = this.getAppName();
        Object other$appName = other.getAppName();
        if (this$appName == null ? other$appName != null : !this$appName.equals(other$appName)) return false;
        Object this$exIndex = this.getExIndex();
        Object other$exIndex = other.getExIndex();
        if (this$exIndex == null ? other$exIndex != null : !this$exIndex.equals(other$exIndex)) return false;
        Object this$timeField = this.getTimeField();
        Object other$timeField = other.getTimeField();
        if (this$timeField == null ? other$timeField != null : !this$timeField.equals(other$timeField)) return false;
        return true;
    }

    /**
     * Equality hook: a subclass overrides it to accept only its own type, so a parent instance
     * compared with that subclass gets false from both sides.
     */
    protected boolean canEqual(Object other) {
        return other instanceof CommonLogFormat;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        Object $regularExp = this.getRegularExp();
        result = result * PRIME + ($regularExp == null ? 43 : $regularExp.hashCode());
        Object $logMode = this.getLogMode();
        result = result * PRIME + ($logMode == null ? 43 : $logMode.hashCode());
        Object $timeFormat = this.getTimeFormat();
        result = result * PRIME + ($timeFormat == null ? 43 : $timeFormat.hashCode());
        Object $timeZone = this.getTimeZone();
        result = result * PRIME + ($timeZone == null ? 43 : $timeZone.hashCode());
        Object $topic = this.getTopic();
        result = result * PRIME + ($topic == null ? 43 : $topic.hashCode());
        result = result * PRIME + (this.isUseCollectTime() ? 79 : 97);
        Object $appName = this.getAppName();
        result = result * PRIME + ($appName == null ? 43 : $appName.hashCode());
        Object $exIndex = this.getExIndex();
        result = result * PRIME + ($exIndex == null ? 43 : $exIndex.hashCode());
        Object $timeField = this.getTimeField();
        result = result * PRIME + ($timeField == null ? 43 : $timeField.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CommonLogFormat(id=" + this.getId() + ", regularExp=" + this.getRegularExp() + ", logMode=" + this.getLogMode() + ", timeFormat=" + this.getTimeFormat() + ", timeZone=" + this.getTimeZone() + ", topic=" + this.getTopic() + ", useCollectTime=" + this.isUseCollectTime() + ", appName=" + this.getAppName() + ", exIndex=" + this.getExIndex() + ", timeField=" + this.getTimeField() + ")";
    }

    /**
     * Maps the current row of a ResultSet to a new CommonLogFormat. The caller positions the
     * cursor. This reads the columns id, topic, regularExp, appName, timeFormat, useCollectTime,
     * timeZone, timeField and logMode by name, and any SQLException from the ResultSet propagates
     * to the caller.
     */
    public static final ResultObjectBuilder<CommonLogFormat> Builder = new ResultObjectBuilder<CommonLogFormat>() {
        @Override
        public CommonLogFormat build(ResultSet resultset) throws SQLException {
            CommonLogFormat commonLogFormat = new CommonLogFormat();
            commonLogFormat.setId(resultset.getString("id"));
            commonLogFormat.setTopic(resultset.getString("topic"));
            commonLogFormat.setRegularExp(resultset.getString("regularExp"));
            commonLogFormat.setAppName(resultset.getString("appName"));
            commonLogFormat.setTimeFormat(resultset.getString("timeFormat"));
            // getBoolean returns false for a SQL NULL, so a NULL column leaves the flag false.
            commonLogFormat.setUseCollectTime(resultset.getBoolean("useCollectTime"));
            commonLogFormat.setTimeZone(resultset.getString("timeZone"));
            commonLogFormat.setTimeField(resultset.getString("timeField"));
            // Null or empty text leaves logMode null. Any other text goes to LogModeDef.valueOf,
            // so the stored value must be a name that method accepts.
            String logModeStr=resultset.getString("logMode");
            if(!Strings.isNullOrEmpty(logModeStr)){
                commonLogFormat.setLogMode(LogModeDef.valueOf(logModeStr));
            }
            return commonLogFormat;
        }
    };

}
