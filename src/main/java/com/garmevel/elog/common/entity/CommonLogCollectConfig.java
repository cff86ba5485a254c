/*
 * Collect settings of one log stream as Builder reads them: its Kafka topic, the ID of its log
 * format and an on/off flag.
 */
package com.garmevel.elog.common.entity;

import com.garmevel.elog.common.db.ResultObjectBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;

/**
 * The Kafka topic of a log collect config and whether it is in use.
 */
@Data
public class CommonLogCollectConfig {
    private String topic;
    private String logFormatId;
    private boolean available;

    public static final ResultObjectBuilder<CommonLogCollectConfig> Builder =
        new ResultObjectBuilder<CommonLogCollectConfig>() {
            @Override
            public CommonLogCollectConfig build(ResultSet resultSet) throws SQLException {
                CommonLogCollectConfig config = new CommonLogCollectConfig();
                config.setTopic(resultSet.getString("topic"));
                config.setLogFormatId(resultSet.getString("logFormatId"));
                // getBoolean reads SQL NULL as false, so a row without the flag counts as not
                // available.
                config.setAvailable(resultSet.getBoolean("available"));
                return config;
            }
        };
}
