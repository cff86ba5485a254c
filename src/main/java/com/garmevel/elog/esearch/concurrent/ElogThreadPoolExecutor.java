/*
 * Runs Work objects on a standard ThreadPoolExecutor: execute(Work) wraps each work in a Runnable
 * and hands it to the pool, so queueing, thread creation and rejection follow the inherited rules
 * fixed by the constructor arguments.
 */
package com.garmevel.elog.esearch.concurrent;

import com.garmevel.elog.esearch.task.work.Work;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that runs Works.
 */
public class ElogThreadPoolExecutor extends ThreadPoolExecutor implements ElogExecutorService {

    public ElogThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                  BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    public void execute(Work work) {
        // The method reference builds a new Runnable that calls work.execute() later on a pool
        // thread, not on the caller's thread.
        super.execute(work::execute);
    }
}
