/*
 * Extends the generic CoreService contract for SearchAlarm entities with one extra method,
 * getAllSearchAlarm, which takes no filter and returns a list.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.SearchAlarm;

import java.util.List;

public interface SearchAlarmService extends CoreService<SearchAlarm>{
    List<SearchAlarm> getAllSearchAlarm ();
}
