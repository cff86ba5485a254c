/*
 * Keeps one shared alarm server in a static field, created by the disruptor starter on the first
 * start call and returned by later calls.
 */
package com.garmevel.elog.alarm;

import com.garmevel.elog.alarm.disruptor.DisruptorStarter;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;
import com.garmevel.elog.core.api.service.AlarmServer;

public class AlarmStarter {

    public static AlarmServer instance;

    public static AlarmServer start(AlarmAccountGroupOptService alarmAccountGroupOptService) {
        // A later call ignores its service argument and returns the server built on the first
        // call.
        if (instance == null) {
            instance = DisruptorStarter.start(alarmAccountGroupOptService);
        }
        return instance;
    }

    // NOTICE: stop之后instance不会被重置，无法继续使用
    public static void stop() {
        // Requires start to have run first, since instance is otherwise null.
        instance.shutdown();
    }
}
