/*
 * Copies four fields from a parsed event into a ring slot and replaces each "$ENV" in the title
 * with the configured env; with env "test", "$ENV down" becomes "test down".
 */
package com.garmevel.elog.alarm.disruptor;

import com.garmevel.elog.alarm.config.AlarmConfigReader;
import com.garmevel.elog.core.api.bean.AlarmEvent;

public class AlarmEventTranslator {

    public final static void translate(AlarmEvent from, AlarmEvent to) {
        to.setAlarmRecordId(from.getAlarmRecordId());
        to.setContent(from.getContent());
        to.setTitle(from.getTitle().replaceAll("\\$ENV", AlarmConfigReader.alarmConfig.getEnv()));
        to.setGroupIds(from.getGroupIds());
    }
}
