/*
 * Spring service that returns ElogSearchService instances set up for a time field and time zone,
 * passing each lookup on to the injected ElogSearchProxy. The LogFormat overload takes the field
 * and zone from the format, or uses "_collectTime" in the default UTC zone when the format is
 * null, then calls the ZoneId overload. Separately, two static builders create the thread pools
 * for normal and retry tasks; they do not use the proxy.
 */
package com.garmevel.elog.esearch.factory;

import static com.garmevel.elog.esearch.constant.SearchConstants.ELOG_TASK_RETRY_THREAD_STARTER;
import static com.garmevel.elog.esearch.constant.SearchConstants.ELOG_TASK_THREAD_STARTER;

import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.entity.LogFormat;
import com.garmevel.elog.esearch.concurrent.ElogExecutorService;
import com.garmevel.elog.esearch.concurrent.ElogThreadPoolExecutor;
import com.garmevel.elog.esearch.proxy.ElogSearchProxy;
import com.garmevel.elog.esearch.service.ElogSearchService;

import java.time.ZoneId;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElogSearchFactory {

	private static final Logger log = LoggerFactory.getLogger(ElogSearchFactory.class);

	@Autowired
	private ElogSearchProxy elogSearchProxy;

	/**
	 * The zone arrives here as a string id and is handed to the proxy unparsed.
	 */
	public ElogSearchService getService(String timeField, String timeZoneId) {
		return elogSearchProxy.getSearchService(timeField, timeZoneId);
	}

	public ElogSearchService getService(LogFormat logFormat) {
		String timeField;
		ZoneId zoneId;
		if(Objects.isNull(logFormat)) {
			timeField = "_collectTime";
			zoneId = DateUtil.DEFAULT_UTC_ZONE_ID;
		} else {
			timeField = logFormat.fetchTimeField();
			zoneId = logFormat.fetchZoneId();
		}
		return getService(timeField, zoneId);
	}

	public ElogSearchService getService(String timeField, ZoneId zoneId) {
		return elogSearchProxy.getSearchService(timeField, zoneId);
	}
	
	/**
	 * Arguments follow ThreadPoolExecutor's order: 2 core threads, at most 5, idle extra threads
	 * end after 5 minutes, and the work queue holds at most 500 tasks.
	 */
	public static ElogExecutorService createRetryThreadPoolExecutor() {
		return new ElogThreadPoolExecutor(2, 5, 5, TimeUnit.MINUTES,
	            new LinkedBlockingDeque<>(500),
	            new ThreadFactory(){
	                // Each created pool has its own counter, so names run elog-task-retry-1,
	                // elog-task-retry-2 and so on from 1 for every pool.
	                private AtomicInteger atomicInteger = new AtomicInteger(0);
	                @Override
	                public Thread newThread(Runnable r) {
	                	Thread thread = new Thread(r);
	                	thread.setName(ELOG_TASK_RETRY_THREAD_STARTER + atomicInteger.incrementAndGet());
	                    return thread;
	                }
	            }) {
	            @Override
	            protected void beforeExecute(Thread t,Runnable r) {
	                 super.beforeExecute(t,r);
	                 log.info("retry thread pool has some thread to execute, be careful ");
	            }
	        };
	}
	
	/**
	 * Main pool: 5 core threads, at most 50, a 5-minute keep-alive for extra threads and a queue
	 * bounded at 500.
	 */
	public static ElogExecutorService createThreadPoolExecutor() {
		/**
	     * corePoolSize - the number of threads to keep in the
	     * pool, even if they are idle, unless {@code allowCoreThreadTimeOut}
	     * is set
	     */
	    /**
	     * maximumPoolSize - the maximum number of threads to allow in the
	     * pool
	     */
	    /**
	     * keepAliveTime - when the number of threads is greater than
	     * the core, this is the maximum time that excess idle threads
	     * will wait for new tasks before terminating.
	     */
	    /**
	     * LinkedBlockingDeque
	     */
	    /**
	     * ThreadFactory
	     */
		return new ElogThreadPoolExecutor(5, 50, 5, TimeUnit.MINUTES,
		            new LinkedBlockingDeque<>(500),
		            new ThreadFactory(){
		                private AtomicInteger atomicInteger = new AtomicInteger(0);
		                @Override
		                public Thread newThread(Runnable r) {
		                	Thread thread = new Thread(r);
		                	// Class name and counter join with no separator: the third thread made
		                	// for a Runnable of class Foo is named elog-task-Foo3.
		                	thread.setName(ELOG_TASK_THREAD_STARTER + r.getClass().getSimpleName() + atomicInteger.incrementAndGet());
		                    return thread;
		                }
		            });
		 }
}
