/*
 * Turns the result of one search-alarm run into a stored alarm record and a notification event,
 * then saves the run's time and match count on the search alarm. When the number of matched log
 * entries reaches the trigger count, processAlarm collects their ids, saves an AlarmRecord, and
 * hands the alarm server an AlarmEvent that carries the record's id and the alarm's group ids. The
 * server is not injected; it comes from setAlarmProcessor or setAlarmServer. Any failure is logged
 * and never rethrown to the caller.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garmevel.elog.common.define.AlarmRecordTypeDef;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.bean.AlarmEvent;
import com.garmevel.elog.core.api.entity.AlarmRecord;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.api.service.AlarmProcessorService;
import com.garmevel.elog.core.api.service.AlarmRecordService;
import com.garmevel.elog.core.api.service.AlarmServer;
import com.garmevel.elog.core.api.service.SearchAlarmService;
import com.garmevel.elog.core.api.util.ElogArrayUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AlarmProcessorServiceImpl implements AlarmProcessorService {

    @Autowired
    private AlarmRecordService alarmRecordService;
    @Autowired
    private SearchAlarmService searchAlarmService;

    private String messageFormat;
    private String title;

    @PostConstruct
    public void init() {
        // The four %s placeholders are filled in order with the app name, alarm name, description
        // and formatted alarm time.
        messageFormat = "应用名称：%s \n告警名称：%s \n告警描述：%s \n告警时间：%s \n";
        title = "日志系统告警（查询告警）（$ENV）";
    }

    private AlarmServer alarmServer;

    @Override
    public void processAlarm(SearchAlarm searchAlarm, List<Map<String, Object>> alarmLogList) {
        try {
            // The comparison is inclusive: with a trigger count of 3, three matched logs fire the
            // alarm and two do not.
            if (alarmLogList.size() >= searchAlarm.getTriggerCount()) {
                log.info("searchAlarm - " + searchAlarm + " trigger alarm with logList - " + alarmLogList);
                String alarmId = searchAlarm.getId();
                List<String> alarmLogIdList = Lists.newArrayList();
                for (Map<String, Object> logMap : alarmLogList) {
                    // Each log map must hold its id as a String under "_sortedId"; the ids are
                    // joined with commas into the record.
                    alarmLogIdList.add((String) logMap.get("_sortedId"));
                }
                AlarmRecord alarmRecord = new AlarmRecord();
                alarmRecord.setAppName(searchAlarm.getAppName());
                alarmRecord.setAlarmTime(DateUtil.newDate());
                alarmRecord.setAlarmRuleId(alarmId);
                alarmRecord.setAlarmType(AlarmRecordTypeDef.SEARCH_ALARM);
                alarmRecord.setLogIdList(ElogArrayUtil.toStringByComma(alarmLogIdList));
                // The record is saved before the event is built, because save assigns the id that
                // the event refers to.
                alarmRecordService.save(alarmRecord);
                AlarmEvent alarmEvent = new AlarmEvent();
                alarmEvent.setTitle(title);
                alarmEvent.setContent(String.format(messageFormat,
                        searchAlarm.getAppName(),
                        searchAlarm.getAlarmName(),
                        searchAlarm.getDescription(),
                        DateUtil.formatDefault(alarmRecord.getAlarmTime())));

                alarmEvent.setAlarmRecordId(alarmRecord.getId());
                // The group list travels with the event so that recipients can be resolved from
                // the groups.
                alarmEvent.setGroupIds(searchAlarm.getCmsAlarmId());
                alarmServer.writeAlarm(alarmEvent);
            }
            // This runs whether or not the alarm fired; the result is the log count as text, for
            // example "2".
            searchAlarm.setLastExecuteTime(DateUtil.newDate());
            searchAlarm.setLastExecuteResult(alarmLogList.size() + "");

            String searchAlarmId = searchAlarm.getId();
            // Only search alarms that already exist are updated here; one without an id is only
            // logged.
            if (Strings.isNullOrEmpty(searchAlarmId)) {
                //这里不允许新增，只允许更新lastExecuteTime和lastExecuteResult
                log.error("cannot add new searchAlarm [{}] here", searchAlarm);
            } else {
                searchAlarmService.updateById(searchAlarm);
            }

        } catch (Exception e) {
            // Any exception, including one from saving or writing the alarm, ends processing for
            // this run; it is only logged.
            log.error("process alarm got an exception", e);
        }

    }

    @Override
    public void setAlarmProcessor(AlarmServer alarmServer) {
        // Both setters assign the same field, and one of them must be called before a triggered
        // alarm can be written.
        this.alarmServer = alarmServer;
    }

    public void setAlarmServer(AlarmServer alarmServer) {
        this.alarmServer = alarmServer;
    }
}
