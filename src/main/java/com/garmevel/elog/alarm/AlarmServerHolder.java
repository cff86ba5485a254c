/*
 * Implements the alarm server by serialising each alarm event to JSON bytes and handing them to
 * the producer, and by shutting down the disruptor; Lombok's @Data supplies setters for both
 * fields, which must be set before either method is called.
 */
package com.garmevel.elog.alarm;

import com.alibaba.fastjson.JSON;
import com.garmevel.elog.alarm.disruptor.AlarmEventProducer;
import com.garmevel.elog.core.api.bean.AlarmEvent;
import com.garmevel.elog.core.api.service.AlarmServer;
import com.lmax.disruptor.dsl.Disruptor;

import java.nio.ByteBuffer;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class AlarmServerHolder implements AlarmServer {
    private AlarmEventProducer alarmEventProducer;
    private Disruptor disruptor;

    //将alarmEvent序列化为JSON字节流后发送到disruptor中
    @Override
    public void writeAlarm(AlarmEvent alarmEvent) {
        // ByteBuffer.wrap does not copy the JSON bytes, so the buffer starts at position zero with
        // its limit at the JSON length.
        alarmEventProducer.onData(ByteBuffer.wrap(JSON.toJSONString(alarmEvent).getBytes()));
    }

    @Override
    public void shutdown() {
        disruptor.shutdown();
    }
}
