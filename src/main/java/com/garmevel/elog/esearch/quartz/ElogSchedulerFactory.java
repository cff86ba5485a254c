/*
 * Owns one Quartz Scheduler that init creates and every other method uses, so init must run before
 * any job method. Built-in index maintenance jobs are registered with replace enabled. Each search
 * alarm becomes an ElogSearchJob keyed by ElogSearchUtil.getJobKey, carrying the alarm serialized
 * as JSON under "searchAlarm". Scheduler exceptions are rethrown as ElogCommonException, mostly
 * after logging. close pauses, clears and shuts down the scheduler, and an inner listener logs
 * each job's execution steps.
 */
package com.garmevel.elog.esearch.quartz;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.api.service.SearchAlarmService;
import com.garmevel.elog.esearch.config.SearchConfigReader;
import com.garmevel.elog.esearch.config.subconfig.PeriodInMinute;
import com.garmevel.elog.esearch.task.ElogIndexBlockWriteTask;
import com.garmevel.elog.esearch.task.ElogIndexClearTask;
import com.garmevel.elog.esearch.task.ElogIndexRolloverTask;
import com.garmevel.elog.esearch.task.ElogIndexShrinkTask;
import com.garmevel.elog.esearch.task.ElogMoveAliasTask;
import com.garmevel.elog.esearch.task.ElogTemplateUpdateTask;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.util.HashSet;
import java.util.Objects;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.garmevel.elog.esearch.constant.SearchConstants.JobDataKey.ELOG_BUILD_IN_JOB_GROUP;
import static com.garmevel.elog.esearch.constant.SearchConstants.JobDataKey.ELOG_BUILD_IN_TRIGGER_GROUP;
import static com.garmevel.elog.esearch.constant.SearchConstants.JobDataKey.TRIGGER_INDEX_CLEAR;
import static com.garmevel.elog.esearch.constant.SearchConstants.JobDataKey.TRIGGER_INDEX_ROLLOVER;

/**
 * job调度服务
 *
 */
@Service
public class ElogSchedulerFactory {

	private static final Logger log = LoggerFactory.getLogger(ElogSchedulerFactory.class);

	@Autowired
	private ElogJobFactory elogJobFactory;

	@Autowired
	private SearchAlarmService searchAlarmService;

	/**
	 * Null until init runs; close returns early while it is still null.
	 */
	private Scheduler scheduler = null;

	/**
	 * Starts the Quartz scheduler (in memory, quartz.properties of the Quartz jar) with its jobs
	 * built by ElogJobFactory. With runTask, the index lifecycle tasks run now and then every
	 * periodInMinute of esearch-config.yaml (block write, shrink, move alias and template update at
	 * the rollover period), and every saved search alarm is scheduled.
	 */
	public void init(boolean runTask){
		try {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			// The job factory and listener are set before any job is scheduled or the scheduler is
			// started, so every job instance is created by elogJobFactory and every run is logged.
			scheduler.setJobFactory(elogJobFactory);
			scheduler.getListenerManager().addJobListener(new ElogJobListener());
			if (runTask) {
				PeriodInMinute period = SearchConfigReader.config.getPeriodInMinute();
				int rollover = period.getIndexRolloverTask();
				scheduleIndexJob(ElogIndexRolloverTask.class, TRIGGER_INDEX_ROLLOVER, rollover);
				scheduleIndexJob(ElogIndexBlockWriteTask.class, TRIGGER_INDEX_ROLLOVER + "-block-write", rollover);
				scheduleIndexJob(ElogIndexShrinkTask.class, TRIGGER_INDEX_ROLLOVER + "-shrink", rollover);
				scheduleIndexJob(ElogMoveAliasTask.class, TRIGGER_INDEX_ROLLOVER + "-move-alias", rollover);
				scheduleIndexJob(ElogTemplateUpdateTask.class, TRIGGER_INDEX_ROLLOVER + "-template-update", rollover);
				scheduleIndexJob(ElogIndexClearTask.class, TRIGGER_INDEX_CLEAR, period.getIndexClearTask());
				// Each stored alarm is scheduled; addSearchAlarmJob deletes any job under the same
				// key first.
				searchAlarmService.getAllSearchAlarm().forEach(this::addSearchAlarmJob);
			}
			// Started last, so no trigger fires while jobs are still being registered.
			scheduler.start();
		} catch (SchedulerException e) {
			throw new ElogCommonException(e);
		}
	}

	private void scheduleIndexJob(Class<? extends Job> jobClass, String triggerName, int periodInMinute) {
		// The job is named after the task class's simple name in the built-in group. Because
		// replace is true, running init again overwrites it instead of failing on a duplicate key.
		JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobClass.getSimpleName(), ELOG_BUILD_IN_JOB_GROUP).build();
		// Fires at once and then every periodInMinute minutes with no end; for example, a period
		// of 60 runs at start and then hourly.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, ELOG_BUILD_IN_TRIGGER_GROUP).startNow()
				.withSchedule(SimpleScheduleBuilder.repeatMinutelyForever(periodInMinute)).build();
		scheduleJob(jobDetail, Sets.newHashSet(trigger), true);
	}

	/**
	 * Changes the data map of the job detail read from the scheduler and stores the job back,
	 * keeping its triggers; a missing job and scheduler exceptions are thrown as
	 * ElogCommonException.
	 */
	public void updateJobDataMap(JobKey jobKey, String dataMapKey, String dataMapValue) {
		JobDetail jobDetail = null;
		try {
			jobDetail = scheduler.getJobDetail(jobKey);
			if (Objects.isNull(jobDetail)) {
				// This exception is not a SchedulerException, so it passes through the catch
				// unchanged.
				throw new ElogCommonException("job not exist : " + jobKey);
			}
			JobDataMap jobDataMap = jobDetail.getJobDataMap();
			jobDataMap.put(dataMapKey, dataMapValue);
			// The third argument lets a non-durable job be stored; without it Quartz rejects
			// storing a job that is not durable.
			scheduler.addJob(jobDetail, true, true);
		} catch (SchedulerException e) {
			throw new ElogCommonException(e);
		}
	}

	public final void addSearchAlarmJob(SearchAlarm searchAlarm) {
		JobKey jobKey = ElogSearchUtil.getJobKey(searchAlarm);
		// Deleting first means that adding an alarm that already has a job replaces that job.
		// Quartz's deleteJob returns false rather than throwing when the key is absent.
		deleteJob(jobKey);
		int alarmInterval = searchAlarm.getAlarmInterval();

		// The trigger gets no identity, so Quartz generates a unique name for it. An alarmInterval
		// of 5 means one run now and then one every 5 minutes.
		TriggerBuilder triggerBuilder = TriggerBuilder.newTrigger()
							.startNow()
							.withSchedule(
									SimpleScheduleBuilder.simpleSchedule()
									.withIntervalInMinutes(alarmInterval).repeatForever()
			                );
		JobDataMap jobDataMap = new JobDataMap();
		// ElogSearchJob reads this same key back and parses the JSON into a SearchAlarm.
		jobDataMap.put("searchAlarm", JSON.toJSONString(searchAlarm));
		JobBuilder jobBuilder = JobBuilder.newJob(ElogSearchJob.class)
				.withIdentity(jobKey)
				.usingJobData(jobDataMap);
		addJob(jobBuilder, triggerBuilder);
	}

	private final void addJob(JobBuilder jobBuilder, TriggerBuilder triggerBuilder) {
		try {
			// This fails if the job key already exists; addSearchAlarmJob's delete beforehand
			// prevents that.
			scheduler.scheduleJob(jobBuilder.build(), triggerBuilder.build());
		} catch (SchedulerException e) {
			throw new ElogCommonException(e);
		}
	}

	public void resumeJob(JobKey jobKey) {
		try {
			scheduler.resumeJob(jobKey);
		} catch (SchedulerException e) {
			log.error("resume job {} fail", jobKey, e);
			throw new ElogCommonException("resume job fail : " + jobKey);
		}
	}

	public void deleteJob(JobKey jobKey) {
		try {
			scheduler.deleteJob(jobKey);
		} catch (SchedulerException e) {
			log.error("delete job {} fail", jobKey, e);
			throw new ElogCommonException("delete job fail : " + jobKey);
		}
	}

	public void deleteSearchAlarmJob(SearchAlarm searchAlarm) {
		JobKey jobKey = ElogSearchUtil.getJobKey(searchAlarm);
		deleteJob(jobKey);
	}

	public void resumeSearchAlarmJob(SearchAlarm searchAlarm) {
		resumeJob(ElogSearchUtil.getJobKey(searchAlarm));
	}

	public void pauseSearchAlarmJob(SearchAlarm searchAlarm) {
		pauseJob(ElogSearchUtil.getJobKey(searchAlarm));
	}

	public void triggerSearchAlarmJob(SearchAlarm searchAlarm) {
		triggerJob(ElogSearchUtil.getJobKey(searchAlarm));
	}

	private void triggerJob(JobKey jobKey) {
		try {
			// Fires the job once now, independent of its trigger schedule.
			scheduler.triggerJob(jobKey);
		} catch (SchedulerException e) {
			log.error("trigger job {} fail", jobKey, e);
			throw new ElogCommonException("trigger job fail : " + jobKey);
		}
	}

	private void pauseJob(JobKey jobKey) {
		try {
			scheduler.pauseJob(jobKey);
		} catch (SchedulerException e) {
			log.error("pause job {} fail", jobKey, e);
			throw new ElogCommonException("pause job fail : " + jobKey);
		}
	}

	public void scheduleJob(JobDetail jobDetail, HashSet<Trigger> triggers , boolean replace) {
		try {
			// With replace true, a stored job and triggers with the same keys are overwritten.
			scheduler.scheduleJob(jobDetail, triggers, replace);
		} catch (SchedulerException e) {
			JobKey jobKey = jobDetail.getKey();
			log.error("pause job {} fail", jobKey, e);
			throw new ElogCommonException("pause job fail : " + jobKey);
		}
	}

	public void close() {
		log.info("close quartz scheduler");
		if(Objects.isNull(scheduler)) {
			return;
		}
		try {
			// clear removes all jobs and triggers from the store, and shutdown(false) does not
			// wait for running jobs to finish. A failure is only logged, so close never throws a
			// SchedulerException.
			scheduler.pauseAll();
			scheduler.clear();
			scheduler.shutdown(false);
		} catch (SchedulerException e) {
			log.info("", e);
		}
	}

	public Scheduler getScheduler() {
		// Null if init has not run.
		return scheduler;
	}

	/**
	 * Registered for all jobs in init, so it logs both built-in and alarm jobs; it only logs and
	 * never vetoes or changes execution.
	 */
	private class ElogJobListener implements JobListener {

		@Override
		public String getName() {
			return "elog-job-listener";
		}

		@Override
		public void jobToBeExecuted(JobExecutionContext context) {
			JobKey jobKey = context.getJobDetail().getKey();
			log.info("job[{}] toBeExecuted", jobKey);
		}

		@Override
		public void jobExecutionVetoed(JobExecutionContext context) {
			JobKey jobKey = context.getJobDetail().getKey();
			log.info("job[{}] vetoed", jobKey);
		}

		@Override
		public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
			JobKey jobKey = context.getJobDetail().getKey();
			// jobException is null when the run completed without throwing.
			log.info("job[{}] wasExecuted, exception [{}]", jobKey, jobException);
		}

	}

}
