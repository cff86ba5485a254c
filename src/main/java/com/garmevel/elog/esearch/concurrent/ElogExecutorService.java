/*
 * Declares one entry point for running a Work item.
 */
package com.garmevel.elog.esearch.concurrent;

import com.garmevel.elog.esearch.task.work.Work;

public interface ElogExecutorService {
    void execute(Work work);
}
