/*
 * Base Quartz job whose execute hands the merged job data map to the subclass's process, where
 * trigger data overrides JobDetail data for equal keys; subclasses also inherit TaskHolder.
 */
package com.garmevel.elog.esearch.task;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job of the index lifecycle; each run hands the job data to process.
 */
public abstract class AbstractElogIndexJob extends TaskHolder implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        process(context.getMergedJobDataMap());
    }

    protected abstract void process(JobDataMap jobDataMap);
}
