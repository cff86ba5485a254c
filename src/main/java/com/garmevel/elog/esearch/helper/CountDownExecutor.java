/*
 * Base for task executors that keep a shared CountDownLatch and a description for subclasses to
 * fill.
 */
package com.garmevel.elog.esearch.helper;

import com.garmevel.elog.esearch.task.TaskExecutor;

import java.util.concurrent.CountDownLatch;

public class CountDownExecutor extends TaskExecutor {
    protected CountDownLatch countDownLatch;
    protected String desc;

    protected CountDownExecutor() {
    }
}
