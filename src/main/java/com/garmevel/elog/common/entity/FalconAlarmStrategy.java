/*
 * Models one alarm rule: a metric, tags and trigger function with a comparison operator, threshold
 * text and priority, tied to a template id. equals and hashCode look only at metrics, tags and
 * func. main with replaceValue shows how a list is collapsed to one rule per such key.
 */
package com.garmevel.elog.common.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * metrics+tags+func 是幂等的.优先级高的替换优先级低的
 */
public class FalconAlarmStrategy {
    private String id;
    private String tplId;
    private String metrics;
    private String tags;
    private String func;
    private String op;
    private String rightValue;
    /**
     * Decides which of two equal rules replaceValue keeps; the higher value wins and a tie goes to
     * the later rule.
     */
    private int priority;

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        FalconAlarmStrategy that = (FalconAlarmStrategy) o;
        if ( !metrics.equals( that.metrics ) ) {
            return false;
        }
        if ( !tags.equals( that.tags ) ) {
            return false;
        }
        return func.equals( that.func );
    }

    @Override
    public int hashCode() {
        int result = metrics.hashCode();
        result = 31 * result + tags.hashCode();
        result = 31 * result + func.hashCode();
        return result;
    }

    /**
     * func is expected as "type#count": for "all#3" the split gives ["all","3"] and this returns
     * 3. Without a '#', split[1] is out of range and throws. A non-numeric count throws
     * NumberFormatException.
     */
    public int getTriggerFuncCountVal() {
        String[] split=func.split( "#" );
        return Integer.parseInt( split[1] );
    }
    /**
     * Returns the part before the first '#', for example "all" from "all#3". The whole func is
     * returned when it has no '#'.
     */
    public String getTriggerFunType() {
        String[] split=func.split( "#" );
        return split[0];
    }

    public FalconAlarmStrategy(String id, String tplId, String metrics, String tags, String func, String op, String rightValue, int priority) {
        this.id = id;
        this.tplId = tplId;
        this.metrics = metrics;
        this.tags = tags;
        this.func = func;
        this.op = op;
        this.rightValue = rightValue;
        this.priority = priority;
    }

    public FalconAlarmStrategy() {
    }

    @Override
    public String toString() {
        return "FalconAlarmStrategy{" +
                "id='" + id + '\'' +
                ", tplId='" + tplId + '\'' +
                ", metrics='" + metrics + '\'' +
                ", tags='" + tags + '\'' +
                ", func='" + func + '\'' +
                ", op='" + op + '\'' +
                ", rightValue='" + rightValue + '\'' +
                ", priority=" + priority +
                '}';
    }

    /**
     * Demonstrates priority-based deduplication. id-1 is added; id-2 matches it with equal
     * priority and replaces it; id-3 (priority 1) replaces id-2; id-4 (priority 0) does not
     * replace id-3; id-5 has func "all2", so it is a new key. The output lists id-3 and id-5.
     */
    public static void main( String[] args ) {
        List<FalconAlarmStrategy> list = new ArrayList<>();
        list.add( new FalconAlarmStrategy( "id-1", "tplId-1", "cpu", "", "all", ">", "10", 0 ) );
        list.add( new FalconAlarmStrategy( "id-2", "tplId-2", "cpu", "", "all", ">", "10", 0 ) );
        list.add( new FalconAlarmStrategy( "id-3", "tplId-3", "cpu", "", "all", ">", "10", 1 ) );
        list.add( new FalconAlarmStrategy( "id-4", "tplId-4", "cpu", "", "all", ">", "10", 0 ) );
        list.add( new FalconAlarmStrategy( "id-5", "tplId-5", "cpu", "", "all2", ">", "10", 0 ) );

        List<FalconAlarmStrategy> result = new ArrayList<>();
        for ( FalconAlarmStrategy v : list ) {
            // frequency counts matches via equals, so v is added only when no rule with the same
            // key is present yet.
            if ( Collections.frequency( result, v ) < 1 ) {
                result.add( v );
            } else {
                replaceValue( result, v );
            }
        }
        printAll( result );
    }

    private static void printAll( List list ) {
        for ( int i = 0; i < list.size(); i++ ) {
            System.out.println( list.get( i ) );
        }
    }

    /**
     * Replaces every equal entry whose priority is lower than or equal to the target's, so a tie
     * lets the later rule win. Because of the earlier frequency check, the list holds at most one
     * equal entry.
     */
    private static void replaceValue( List<FalconAlarmStrategy> list, FalconAlarmStrategy target ) {
        for ( int i = 0; i < list.size(); i++ ) {
            if ( list.get( i ).equals( target ) && list.get( i ).priority <= target.priority ) {
                list.set( i, target );
            }
        }
    }


    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId( String tplId ) {
        this.tplId = tplId;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics( String metrics ) {
        this.metrics = metrics;
    }

    public String getTags() {
        return tags;
    }

    public void setTags( String tags ) {
        this.tags = tags;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc( String func ) {
        this.func = func;
    }

    public String getOp() {
        return op;
    }

    public void setOp( String op ) {
        this.op = op;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue( String rightValue ) {
        this.rightValue = rightValue;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority( int priority ) {
        this.priority = priority;
    }
}
