/*
 * Pairs one LogCollectConfig with a list of SearchAlarm entries; Lombok adds accessors, equals,
 * hashCode and toString.
 */
package com.garmevel.elog.core.api.bean;

import com.garmevel.elog.core.api.entity.LogCollectConfig;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import lombok.Data;

import java.util.List;

@Data
public class SearchAlarmHolder {

    private LogCollectConfig logCollectConfig;

    private List<SearchAlarm> searchAlarmList;

    /**
     * Keeps both references as given, so the list is shared with the caller; declaring this
     * constructor stops Lombok from adding a no-argument one.
     */
    public SearchAlarmHolder(LogCollectConfig logCollectConfig, List<SearchAlarm> searchAlarms){
        this.logCollectConfig = logCollectConfig;

        this.searchAlarmList = searchAlarms;
    }
}
