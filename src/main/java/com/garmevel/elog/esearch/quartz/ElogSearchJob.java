/*
 * A Quartz job run for each search alarm. It rebuilds the SearchAlarm from the JSON string stored
 * under "searchAlarm" in its job data, searches for matching logs through ElogAlarmSearchService,
 * and hands the matches to AlarmProcessorService. Its fields are autowired, so it needs instances
 * created with injection.
 */
package com.garmevel.elog.esearch.quartz;

import com.alibaba.fastjson.JSON;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.api.service.AlarmProcessorService;
import com.garmevel.elog.esearch.service.ElogAlarmSearchService;

import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElogSearchJob implements Job {

	private static final Logger log = LoggerFactory.getLogger(ElogSearchJob.class);

	@Autowired
	private ElogAlarmSearchService alarmSearchService;

	@Autowired
	private AlarmProcessorService alarmProcessorService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobKey jobKey = context.getJobDetail().getKey();
		try {
			JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
			SearchAlarm searchAlarm = JSON.parseObject(jobDataMap.getString("searchAlarm"), SearchAlarm.class);
			processJob(searchAlarm);
		} catch (Exception e) {
			log.error("job execute got an exception, job key : " + jobKey, e);
		}
	}

	/**
	 * 单步告警信息搜索处理流程
	 */
	public void processJob(SearchAlarm searchAlarm) {
		/**告警匹配的日志列表*/
		List<Map<String, Object>> alarmLogList = alarmSearchService.alarmSearch(searchAlarm);
		// The alarm and its search result go to the processor together.
		alarmProcessorService.processAlarm(searchAlarm, alarmLogList);
	}

}
