/*
 * Pairs one LogCollectConfig with a single SearchAlarm, the one-alarm form of SearchAlarmHolder.
 */
package com.garmevel.elog.core.api.bean;

import com.garmevel.elog.core.api.entity.LogCollectConfig;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import lombok.Data;

@Data
public class SimpleSearchAlarmHolder {

    private LogCollectConfig logCollectConfig;

    private SearchAlarm searchAlarm;

    /**
     * This is the only constructor, so every instance is built with both references, either of
     * which may be null.
     */
    public SimpleSearchAlarmHolder(LogCollectConfig logCollectConfig, SearchAlarm searchAlarm) {
        this.logCollectConfig = logCollectConfig;
        this.searchAlarm = searchAlarm;
    }
}
