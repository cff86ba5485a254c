/*
 * Publishes alarms into the ring buffer. onData passes a ByteBuffer holding JSON to publishEvent,
 * and the translator parses it and copies the fields into the slot's preallocated AlarmEvent.
 */
package com.garmevel.elog.alarm.disruptor;

import com.alibaba.fastjson.JSON;
import com.garmevel.elog.core.api.bean.AlarmEvent;
import com.lmax.disruptor.EventTranslatorOneArg;
import com.lmax.disruptor.RingBuffer;

import java.nio.ByteBuffer;

@SuppressWarnings("all")
public class AlarmEventProducer {

    private final RingBuffer<AlarmEvent> ringBuffer;

    public AlarmEventProducer(RingBuffer<AlarmEvent> ringBuffer) {
        this.ringBuffer = ringBuffer;
    }

    private static final EventTranslatorOneArg<AlarmEvent, ByteBuffer> TRANSLATOR = (alarmEvent, sequence, byteBuffer) -> {

        String jsonString = new String(byteBuffer.array());
        AlarmEvent alarmEventNew = JSON.parseObject(jsonString, AlarmEvent.class);
        AlarmEventTranslator.translate(alarmEventNew, alarmEvent);
    };

    /**
     * Waits while the ring is full. The buffer must be heap-backed and writable, because the
     * translator calls array().
     */
    public void onData(ByteBuffer byteBuffer) {
        ringBuffer.publishEvent(TRANSLATOR, byteBuffer);
    }


}
