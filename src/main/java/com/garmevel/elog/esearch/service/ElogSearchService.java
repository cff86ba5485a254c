/*
 * Declares the log searches: a paged search over indexes and types, a lookup by document ids, and
 * the logs around one log, plus the alarm searches it inherits.
 */
package com.garmevel.elog.esearch.service;

import com.garmevel.elog.core.api.bean.SearchByIdConditionWrapper;
import com.garmevel.elog.esearch.bean.SearchBean;

import java.util.List;
import java.util.Map;

public interface ElogSearchService extends ElogAlarmSearchService {

    Map<String, Object> search(String[] indexes, String[] types, SearchBean searchBean);

    List<Map<String, Object>> searchById(SearchByIdConditionWrapper searchByIdConditionWrapper);

    List<Map<String, Object>> searchContext(String appName, String logId, int size);
}
