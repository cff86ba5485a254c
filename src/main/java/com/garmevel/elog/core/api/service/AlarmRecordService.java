/*
 * Alarm record access through CoreService plus wrapper-driven paging; the count is a long and the
 * page is an untyped List.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.bean.SearchAlarmHistoryWrapper;
import com.garmevel.elog.core.api.entity.AlarmRecord;

import java.util.List;

public interface AlarmRecordService extends CoreService<AlarmRecord> {
    long getRecordCountByPaging(SearchAlarmHistoryWrapper wrapper);

    List getRecordByPaging(SearchAlarmHistoryWrapper wrapper);
}
