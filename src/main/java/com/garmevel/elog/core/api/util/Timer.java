/*
 * Measures whether a fixed period has passed since a start time. Each check that finds the period
 * elapsed restarts the timer.
 */
package com.garmevel.elog.core.api.util;

import java.util.concurrent.TimeUnit;

public class Timer {

    private final long period;
    private long start;

    public Timer(long delay, long period, TimeUnit timeUnit){
        this.period=timeUnit.toMillis(period);
        // A zero delay makes start 0, so the first check sees a huge elapsed time and returns true
        // at once.
        if(delay==0){
            this.start=timeUnit.toMillis(delay);
        }else {
            // A non-zero delay puts start in the future. With a delay of 5 s and a period of 10 s,
            // the first true comes about 15 s after construction.
            this.start = timeUnit.toMillis(delay) + System.currentTimeMillis();
        }
    }

    public void reset(){
        this.start=System.currentTimeMillis();
    }


    public boolean isExpiredResetOnTrue(){
        // The test is strictly greater than the period, so an elapsed time exactly equal to the
        // period still returns false.
        if(System.currentTimeMillis()-this.start>this.period){
            // The restart uses the time of the check, not the scheduled time, so late checks push
            // every later expiry back.
            reset();
            return true;
        }
        return false;
    }
}
