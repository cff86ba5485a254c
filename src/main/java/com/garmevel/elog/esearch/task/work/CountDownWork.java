/*
 * Contract for work whose execute method receives a CountDownLatch.
 */
package com.garmevel.elog.esearch.task.work;

import java.util.concurrent.CountDownLatch;

public interface CountDownWork {

    void execute(CountDownLatch countDownLatch);
}
