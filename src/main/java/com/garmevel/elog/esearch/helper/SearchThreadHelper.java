package com.garmevel.elog.esearch.helper;

import com.garmevel.elog.common.exception.ElogCommonException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SearchThreadHelper {

    /**
     * 设置countDownLatch 的超时时间
     *
     * @param countDownLatch
     * @param destCount
     * @param desc
     */
    public static void timOutCountDownLatchSetting(CountDownLatch countDownLatch, int destCount, String desc) {
        try {
            // Waits at most 60 seconds. On timeout it throws with the expected count destCount and the
            // count still remaining. An interrupt is rethrown unchecked.
            if (!countDownLatch.await(60L, TimeUnit.SECONDS))
                throw new ElogCommonException("count down latch timeout: " + desc + ", for dest count: "
                        + destCount + ", currentCount: " + countDownLatch.getCount());

            log.info("count down latch for [{}] success !", desc);
        } catch (InterruptedException e) {
            throw new ElogCommonException(e);
        }
    }

    public static void sleepFiveSeconds() {
        // 5 * 1000 = 5000 ms.
        sleepInMs(5 * 1000);
    }

    public static void sleepInMs(long ms){

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new ElogCommonException(e);
        }
    }

}
