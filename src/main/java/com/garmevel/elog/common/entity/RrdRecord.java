/*
 * Holds one sample of a named metric: a timestamp and a double value, with value-based equality
 * and hashing over all three.
 */
package com.garmevel.elog.common.entity;

public class RrdRecord {
    private String metricsName;
    private long timeStamp;
    private double value;

    /**
     * Stores the values as given, with no check on the name or on the range of timeStamp or value.
     */
    public RrdRecord( String metricsName, long timeStamp, double value ) {
        this.metricsName = metricsName;
        this.timeStamp = timeStamp;
        this.value = value;
    }

    public RrdRecord() {
    }


    public String getMetricsName() {
        return metricsName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public double getValue() {
        return value;
    }

    public void setMetricsName( String metricsName ) {
        this.metricsName = metricsName;
    }

    public void setTimeStamp( long timeStamp ) {
        this.timeStamp = timeStamp;
    }

    public void setValue( double value ) {
        this.value = value;
    }

    @Override
    public boolean equals( Object o ) {
        if ( o == this ) {
            return true;
        }
        if ( !( o instanceof RrdRecord ) ) {
            return false;
        }
        RrdRecord other = (RrdRecord) o;
        if ( !other.canEqual( this ) ) {
            return false;
        }
        Object this$metricsName = this.getMetricsName();
        Object other$metricsName = other.getMetricsName();
        if ( this$metricsName == null ? other$metricsName != null : !this$metricsName.equals( other$metricsName ) ) {
            return false;
        }
        if ( this.getTimeStamp() != other.getTimeStamp() ) {
            return false;
        }
        if ( Double.compare( this.getValue(), other.getValue() ) != 0 ) {
            return false;
        }
        return true;
    }

    protected boolean canEqual( Object other ) {
        return other instanceof RrdRecord;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $metricsName = this.getMetricsName();
        result = result * PRIME + ( $metricsName == null ? 43 : $metricsName.hashCode() );
        long $timeStamp = this.getTimeStamp();
        result = result * PRIME + (int) ( $timeStamp >>> 32 ^ $timeStamp );
        long $value = Double.doubleToLongBits( this.getValue() );
        result = result * PRIME + (int) ( $value >>> 32 ^ $value );
        return result;
    }

    @Override
    public String toString() {
        return "RrdRecord(metricsName=" + this.getMetricsName() + ", timeStamp=" + this.getTimeStamp() + ", value=" + this.getValue() + ")";
    }
}
