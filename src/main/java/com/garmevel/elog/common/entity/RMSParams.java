/*
 * Holds four RMS strings (project code, point code, error code and level) with value-based equals,
 * hashCode and toString over all four. Any field may be null and is then treated as a distinct
 * value.
 */
package com.garmevel.elog.common.entity;

public class RMSParams {
    private String rmsProjectCode;
    private String rmsPointCode;
    private String rmsErrorCode;
    private String rmsLevel;

    public String getRmsProjectCode() {
        return rmsProjectCode;
    }

    public String getRmsPointCode() {
        return rmsPointCode;
    }

    public String getRmsErrorCode() {
        return rmsErrorCode;
    }

    public String getRmsLevel() {
        return rmsLevel;
    }

    public void setRmsProjectCode(String rmsProjectCode) {
        this.rmsProjectCode = rmsProjectCode;
    }

    public void setRmsPointCode(String rmsPointCode) {
        this.rmsPointCode = rmsPointCode;
    }

    public void setRmsErrorCode(String rmsErrorCode) {
        this.rmsErrorCode = rmsErrorCode;
    }

    public void setRmsLevel(String rmsLevel) {
        this.rmsLevel = rmsLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RMSParams)) return false;
        RMSParams other = (RMSParams) o;
        if (!other.canEqual(this)) return false;
        Object this$rmsProjectCode = this.getRmsProjectCode();
        Object other$rmsProjectCode = other.getRmsProjectCode();
        if (this$rmsProjectCode == null ? other$rmsProjectCode != null : !this$rmsProjectCode.equals(other$rmsProjectCode))
            return false;
        Object this$rmsPointCode = this.getRmsPointCode();
        Object other$rmsPointCode = other.getRmsPointCode();
        if (this$rmsPointCode == null ? other$rmsPointCode != null : !this$rmsPointCode.equals(other$rmsPointCode))
            return false;
        Object this$rmsErrorCode = this.getRmsErrorCode();
        Object other$rmsErrorCode = other.getRmsErrorCode();
        if (this$rmsErrorCode == null ? other$rmsErrorCode != null : !this$rmsErrorCode.equals(other$rmsErrorCode))
            return false;
        Object this$rmsLevel = this.getRmsLevel();
        Object other$rmsLevel = other.getRmsLevel();
        if (this$rmsLevel == null ? other$rmsLevel != null : !this$rmsLevel.equals(other$rmsLevel)) return false;
        return true;
    }

    /**
     * Equality hook; a subclass that overrides it to accept only its own type keeps equals
     * symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof RMSParams;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $rmsProjectCode = this.getRmsProjectCode();
        result = result * PRIME + ($rmsProjectCode == null ? 43 : $rmsProjectCode.hashCode());
        Object $rmsPointCode = this.getRmsPointCode();
        result = result * PRIME + ($rmsPointCode == null ? 43 : $rmsPointCode.hashCode());
        Object $rmsErrorCode = this.getRmsErrorCode();
        result = result * PRIME + ($rmsErrorCode == null ? 43 : $rmsErrorCode.hashCode());
        Object $rmsLevel = this.getRmsLevel();
        result = result * PRIME + ($rmsLevel == null ? 43 : $rmsLevel.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "RMSParams(rmsProjectCode=" + this.getRmsProjectCode() + ", rmsPointCode=" + this.getRmsPointCode() + ", rmsErrorCode=" + this.getRmsErrorCode() + ", rmsLevel=" + this.getRmsLevel() + ")";
    }
}
