/*
 * Runs one unit of work through the inherited submitWork, giving it a latch of count 1, then
 * blocks the caller for up to 60 seconds until the work counts the latch down, throwing
 * ElogCommonException on timeout or interrupt.
 */
package com.garmevel.elog.esearch.helper;

import com.garmevel.elog.esearch.task.work.CountDownWork;

import java.util.concurrent.CountDownLatch;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SingleCountDownHelper extends CountDownExecutor {

    public final static SingleCountDownHelper create(){

        return new SingleCountDownHelper();
    }

    private SingleCountDownHelper() {

        countDownLatch = new CountDownLatch(1);
    }

    public void action(CountDownWork countDownWork, String desc) {

        this.desc = desc;

        log.info("run thread " + Thread.currentThread().getName());
        submitWork(() -> {
            countDownWork.execute(countDownLatch);
        });

        SearchThreadHelper.timOutCountDownLatchSetting(countDownLatch, 1, desc);
    }

}
