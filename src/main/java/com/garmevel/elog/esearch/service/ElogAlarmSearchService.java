/*
 * Declares an alarm search that takes a SearchAlarm and returns the matching rows as field maps.
 */
package com.garmevel.elog.esearch.service;

import com.garmevel.elog.core.api.entity.SearchAlarm;

import java.util.List;
import java.util.Map;

public interface ElogAlarmSearchService {

    List<Map<String, Object>> alarmSearch(SearchAlarm searchAlarm);

}
