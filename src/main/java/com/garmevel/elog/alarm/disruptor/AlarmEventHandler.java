package com.garmevel.elog.alarm.disruptor;

import com.garmevel.elog.alarm.AlarmService;
import com.garmevel.elog.alarm.cms.CmsAlarmServiceImpl;
import com.garmevel.elog.core.api.bean.AlarmEvent;
import com.lmax.disruptor.EventHandler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class AlarmEventHandler implements EventHandler<AlarmEvent> {

    private static final Logger log = LoggerFactory.getLogger(AlarmEventHandler.class);

    private ThreadPoolExecutor executor;

    private CmsAlarmServiceImpl cmsAlarmService;

    public AlarmEventHandler(CmsAlarmServiceImpl cmsAlarmService) {
        // 4 core threads. Extra threads, up to 8, start only once the 500-slot queue is full, and
        // they exit after 5 idle minutes. Past that, the Disruptor thread runs the alarm itself.
        executor = new ThreadPoolExecutor(4, 8, 5, TimeUnit.MINUTES, new ArrayBlockingQueue<>(500),
                new ThreadPoolExecutor.CallerRunsPolicy());

        this.cmsAlarmService = cmsAlarmService;
    }

    /**
     * Hands a copy of each event to the pool so the Disruptor thread does not wait on process; the
     * ring slot itself is reused by later publishes.
     */
    @Override
    public void onEvent(AlarmEvent alarmEvent, long sequence, boolean endOfBatch) throws Exception {
        AlarmEvent copy = new AlarmEvent();
        BeanUtils.copyProperties(alarmEvent, copy);
        AlarmThread alarmThread = new AlarmThread(cmsAlarmService, copy);
        executor.execute(alarmThread);
    }

    public class AlarmThread implements Runnable {

        private AlarmEvent alarmEvent;

        private AlarmService alarmService;

        public AlarmThread(AlarmService alarmService, AlarmEvent alarmEvent) {
            this.alarmEvent = alarmEvent;
            this.alarmService = alarmService;
        }

        @Override
        public void run() {
            // Logs the error and the event, so one failed alarm does not end the worker thread.
            try {
                alarmService.process(alarmEvent);
            } catch (Exception e) {
                log.error("alarm thread when alarmService.process got an exception", e);
                log.error("alarmEvent is " + this.alarmEvent);
            }
        }
    }

}
