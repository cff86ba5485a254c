/*
 * Serializable aggregation threshold, built row by row through Builder and looked up by
 * AlarmRule.getCurrentAlarmTimeRule. For example, a threshold of 5 with a time of 60 means five
 * logs within sixty seconds.
 */
package com.garmevel.elog.common.entity;

import com.garmevel.elog.common.db.ResultObjectBuilder;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;

/**
 * Aggregation threshold of an alarm rule: alarmTriggerThreshold logs within
 * alarmTriggerThresholdTime seconds (the unit of DateUtil.getGMTTime()).
 */
@Data
public class AlarmTimeRule implements Serializable {
    private String alarmRuleId;
    private int alarmTriggerThreshold;
    private int alarmTriggerThresholdTime;

    public static final ResultObjectBuilder<AlarmTimeRule> Builder = new ResultObjectBuilder<AlarmTimeRule>() {
        @Override
        public AlarmTimeRule build(ResultSet resultSet) throws SQLException {
            AlarmTimeRule timeRule = new AlarmTimeRule();
            timeRule.setAlarmRuleId(resultSet.getString("alarmRuleId"));
            // getInt reads SQL NULL as 0, which matches the empty rule that AlarmRule hands out.
            timeRule.setAlarmTriggerThreshold(resultSet.getInt("alarmTriggerThreshold"));
            timeRule.setAlarmTriggerThresholdTime(resultSet.getInt("alarmTriggerThresholdTime"));
            return timeRule;
        }
    };
}
