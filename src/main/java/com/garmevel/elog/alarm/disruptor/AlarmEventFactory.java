/*
 * Creates the empty AlarmEvent objects that the Disruptor preallocates, one per ring slot, and
 * reuses.
 */
package com.garmevel.elog.alarm.disruptor;

import com.garmevel.elog.core.api.bean.AlarmEvent;
import com.lmax.disruptor.EventFactory;

@SuppressWarnings("all")
public class AlarmEventFactory implements EventFactory<AlarmEvent> {

    @Override
    public AlarmEvent newInstance() {
        return new AlarmEvent();
    }
}
