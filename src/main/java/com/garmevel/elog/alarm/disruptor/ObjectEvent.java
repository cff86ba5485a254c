/*
 * Mutable single-value holder for ring slots; clear() drops the value for reuse.
 */
package com.garmevel.elog.alarm.disruptor;

public class ObjectEvent<T> {
    T val;


    public ObjectEvent(T t) {
        this.val = t;
    }

    void clear() {
        val = null;
    }
}
