/*
 * Serializable alarm rule, read from the database by its Builder. The Builder fills only the four
 * plain columns, so alarmTimeRuleList stays null until it is set through its setter.
 * getCurrentAlarmTimeRule substitutes an empty rule for that case. isAggregateTrigger picks
 * between counting logs and alarming on each one.
 */
package com.garmevel.elog.common.entity;

import com.garmevel.elog.common.db.ResultObjectBuilder;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.Data;

/**
 * A log alarm rule as the topology reads it from alarm_rule; alarmName is the regex matched
 * against the log line.
 */
@Data
public class AlarmRule implements Serializable {
    private String id;
    private String appName;
    private String alarmName;
    private String alarmType;
    private List<AlarmTimeRule> alarmTimeRuleList;

    public boolean isAggregateTrigger() {
        // Exact, case-sensitive match; null or any other text returns false.
        return "AGGREGATION".equals(alarmType);
    }

    /**
     * The time rule at index, or an empty one (threshold 0, time 0) when the rule has none there,
     * as for real-time rules.
     */
    public AlarmTimeRule getCurrentAlarmTimeRule(int index) {
        // Example: with two time rules, index 2 gives a fresh empty rule on each call. The index
        // must not be negative, or get throws.
        if (alarmTimeRuleList == null || alarmTimeRuleList.size() <= index) {
            return new AlarmTimeRule();
        }
        return alarmTimeRuleList.get(index);
    }

    public static final ResultObjectBuilder<AlarmRule> Builder = new ResultObjectBuilder<AlarmRule>() {
        @Override
        public AlarmRule build(ResultSet resultSet) throws SQLException {
            AlarmRule rule = new AlarmRule();
            rule.setId(resultSet.getString("id"));
            rule.setAppName(resultSet.getString("appName"));
            rule.setAlarmName(resultSet.getString("alarmName"));
            rule.setAlarmType(resultSet.getString("alarmType"));
            return rule;
        }
    };
}
