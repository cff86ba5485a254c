/*
 * Wraps one parsed log message, a map from field names to string values, together with its event
 * time as a long. When built from a map, that time is taken from the message itself.
 */
package com.garmevel.elog.common.entity;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.Map;

public class ElogMsgDecorator implements Serializable {
    private long createTime;
    private Map<String, String> logMessage;

    /**
     * Leaves createTime at 0 and logMessage null until the setters run.
     */
    public ElogMsgDecorator() {
    }

    /**
     * logMessage must not be null. The chosen time text must parse as a long: for example, "1500"
     * gives 1500. Otherwise, including when neither entry exists, Long.valueOf throws.
     */
    public ElogMsgDecorator(Map<String, String> logMessage) {
        this.logMessage = logMessage;
        String time = logMessage.get("time");
        if (Strings.isNullOrEmpty(time)) {
            //日志本身的时间没有,则以收集时间为本事件
            time = logMessage.get("collectTime");
        }
        // Long.valueOf throws NumberFormatException if both "time" and "collectTime" are absent or
        // non-numeric, so construction fails instead of defaulting.
        this.createTime = Long.valueOf(time);
    }

    public long getCreateTime() {
        return createTime;
    }

    public Map<String, String> getLogMessage() {
        return logMessage;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setLogMessage(Map<String, String> logMessage) {
        this.logMessage = logMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ElogMsgDecorator)) return false;
        ElogMsgDecorator other = (ElogMsgDecorator) o;
        if (!other.canEqual(this)) return false;
        if (this.getCreateTime() != other.getCreateTime()) return false;
        Object this$logMessage = this.getLogMessage();
        Object other$logMessage = other.getLogMessage();
        if (this$logMessage == null ? other$logMessage != null : !this$logMessage.equals(other$logMessage))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ElogMsgDecorator;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $createTime = this.getCreateTime();
        result = result * PRIME + (int) ($createTime >>> 32 ^ $createTime);
        Object $logMessage = this.getLogMessage();
        result = result * PRIME + ($logMessage == null ? 43 : $logMessage.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ElogMsgDecorator(createTime=" + this.getCreateTime() + ", logMessage=" + this.getLogMessage() + ")";
    }
}
