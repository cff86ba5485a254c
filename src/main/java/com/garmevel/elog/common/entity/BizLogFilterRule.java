/*
 * A log routing rule read from the database through Builder, which maps the appName, expression
 * and queueName columns one to one. Unlike AlarmRule, it is not Serializable.
 */
package com.garmevel.elog.common.entity;

import com.garmevel.elog.common.db.ResultObjectBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;

/**
 * Routes the logs of appName matching expression to the queue queueName.
 */
@Data
public class BizLogFilterRule {
    private String appName;
    private String expression;
    private String queueName;

    public static final ResultObjectBuilder<BizLogFilterRule> Builder = new ResultObjectBuilder<BizLogFilterRule>() {
        @Override
        public BizLogFilterRule build(ResultSet resultSet) throws SQLException {
            BizLogFilterRule rule = new BizLogFilterRule();
            rule.setAppName(resultSet.getString("appName"));
            // The expression is carried as stored text; nothing here compiles or checks it.
            rule.setExpression(resultSet.getString("expression"));
            rule.setQueueName(resultSet.getString("queueName"));
            return rule;
        }
    };
}
