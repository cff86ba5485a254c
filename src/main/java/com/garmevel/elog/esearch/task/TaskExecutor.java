/*
 * Holds one static thread pool, created once at class initialization and shared by every instance
 * and subclass. submitWork hands each work to that pool.
 */
package com.garmevel.elog.esearch.task;

import com.garmevel.elog.esearch.concurrent.ElogExecutorService;
import com.garmevel.elog.esearch.factory.ElogSearchFactory;
import com.garmevel.elog.esearch.task.work.Work;

public class TaskExecutor {
    protected static ElogExecutorService threadPoolExecutor =  ElogSearchFactory.createThreadPoolExecutor() ;

    public void submitWork(Work work)
    {
        threadPoolExecutor.execute(work);
    }

}
