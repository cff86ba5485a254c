/*
 * Wires and starts the alarm pipeline: a 1024-slot Disruptor of AlarmEvents, one AlarmEventHandler
 * backed by a CMS alarm service, and a producer on its ring buffer, all returned together in an
 * AlarmServerHolder.
 */
package com.garmevel.elog.alarm.disruptor;

import com.garmevel.elog.alarm.AlarmServerHolder;
import com.garmevel.elog.alarm.cms.CmsAlarmServiceImpl;
import com.garmevel.elog.core.api.bean.AlarmEvent;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("all")
public class DisruptorStarter {

    public final static AlarmServerHolder start(AlarmAccountGroupOptService accountGroupOptService) {

        AlarmEventFactory factory = new AlarmEventFactory();

        // The Disruptor requires the ring size to be a power of two.
        int bufferSize = 1024;

        Disruptor<AlarmEvent> disruptor = new Disruptor<AlarmEvent>(factory, bufferSize, new ThreadFactory() {

            private final AtomicInteger threadNumber = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                // Names threads disruptor-0, disruptor-1 and so on; every thread this factory
                // makes shares the one counter.
                thread.setName("disruptor-" + threadNumber.getAndIncrement());
                return thread;
            }
        });

        // Handlers must be registered before start() is called.
        disruptor.handleEventsWith(new AlarmEventHandler(new CmsAlarmServiceImpl(accountGroupOptService)));

        disruptor.start();

        RingBuffer<AlarmEvent> ringBuffer = disruptor.getRingBuffer();

        AlarmEventProducer producer = new AlarmEventProducer(ringBuffer);

        AlarmServerHolder alarmServerHolder = new AlarmServerHolder();

        alarmServerHolder.setDisruptor(disruptor);
        alarmServerHolder.setAlarmEventProducer(producer);

        return alarmServerHolder;
    }
}
