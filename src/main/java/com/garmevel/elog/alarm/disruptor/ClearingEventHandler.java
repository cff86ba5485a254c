/*
 * Nulls the value of each ObjectEvent it handles, so the reused ring slot drops its reference.
 */
package com.garmevel.elog.alarm.disruptor;

import com.lmax.disruptor.EventHandler;

public class ClearingEventHandler<T> implements EventHandler<ObjectEvent<T>> {

    @Override
    public void onEvent(ObjectEvent<T> event, long sequence, boolean endOfBatch) throws Exception {
        event.clear();
    }
}
