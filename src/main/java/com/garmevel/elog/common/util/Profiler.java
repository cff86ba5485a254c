/*
 * Per-thread stopwatch. start stores a label and the current time in the calling thread's own
 * Watcher, and end logs that label with the elapsed milliseconds. Calls must pair on the same
 * thread, and the shared enable flag turns both into no-ops.
 */
package com.garmevel.elog.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profiler {

    private static final Logger log = LoggerFactory.getLogger(Profiler.class);

    private static final ThreadLocal<Watcher> threadLocal = ThreadLocal.withInitial(Watcher::new);

    public static volatile boolean enable = true;


    public static void start(String msg) {
        if (!enable) {
            return;
        }
        Watcher watcher = threadLocal.get();
        watcher.msg = msg;
        watcher.startTime = System.currentTimeMillis();
    }


    public static void end() {
        if (!enable) {
            return;
        }
        Watcher watcher = threadLocal.get();
        // Without a prior start on this thread, the label is null and the start time is 0.
        log.info("watch key [" + watcher.msg + "] cost time:" + (System.currentTimeMillis() - watcher.startTime));
    }

    private static class Watcher {
        long startTime;
        String msg;
    }
}
