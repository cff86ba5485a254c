/*
 * Declares one operation that processes a job for a search alarm.
 */
package com.garmevel.elog.esearch.service;

import com.garmevel.elog.core.api.entity.SearchAlarm;

public interface TriggerJobService {

    void processJob(SearchAlarm searchAlarm);
}
