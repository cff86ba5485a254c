/*
 * Wraps each unit of work so that an exception from doExecute gets at most one retry on a retry
 * executor shared by all works. execute runs doExecute and routes failures to handlerException.
 * That handler drops index-not-found errors, resubmits a first failure with its retry flag set,
 * and only logs a failed retry.
 */
package com.garmevel.elog.esearch.task.work;

import com.google.common.base.Strings;
import com.garmevel.elog.esearch.concurrent.ElogExecutorService;
import com.garmevel.elog.esearch.factory.ElogSearchFactory;

import org.elasticsearch.index.IndexNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务抽象类
 */
public abstract class AbstractWork implements Work {

    private static final Logger log = LoggerFactory.getLogger(AbstractWork.class);

    /**
     * Static, so one retry executor serves every work instance.
     */
    protected static ElogExecutorService retryThreadPoolExecutor = ElogSearchFactory.createRetryThreadPoolExecutor();
    private boolean isRetry = false;

    /**
     * 执行任务，异常时交由重试处理
     */
    @Override
    public final void execute() {
        try {
            doExecute();
        } catch (Exception e) {
            handlerException(e, this);
        }
    }

    public void handlerException(String msg, AbstractWork abstractWork) {
        if (!Strings.isNullOrEmpty(msg)) {
            log.error(msg);
        }
        handlerException(abstractWork);
    }

    public void handlerException(Exception e, AbstractWork abstractWork) {

        // Index-not-found is detected two causes deep; such failures are logged at info and never
        // retried.
        if (e != null && e.getCause() != null && e.getCause().getCause() instanceof IndexNotFoundException) {
            log.info("work execute failure for indexNotFound, work [{}]", abstractWork);
            return;
        }
        log.error("", e);
        handlerException(abstractWork);
    }

    private void handlerException(AbstractWork abstractWork) {
        String workName = abstractWork.getClass().getName();
        // Example: a first failure sees false, sets the flag true and resubmits; if that run fails
        // too, it is only logged.
        if (abstractWork.isRetry) {
            log.error("retry but still got exception, work is " + workName);
        } else {
            log.warn("submit work to retry, work is " + workName);
            submitRetryWork(abstractWork.setRetry(true));
        }
    }

    /**
     * 异常重试
     */
    protected void submitRetryWork(Work work) {
        retryThreadPoolExecutor.execute(work);
    }

    public abstract void doExecute();

    public AbstractWork setRetry(boolean retry) {
        isRetry = retry;
        return this;
    }


}
