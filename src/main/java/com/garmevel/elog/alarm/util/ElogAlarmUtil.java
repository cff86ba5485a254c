/*
 * Builds the CMS credential part of a query string from the alarm configuration.
 */
package com.garmevel.elog.alarm.util;

import com.garmevel.elog.alarm.config.AlarmConfig;
import com.garmevel.elog.alarm.config.AlarmConfigReader;
import com.garmevel.elog.alarm.constant.AlarmConstant;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ElogAlarmUtil {

    /**
     * Read once when this class loads, so a later reassignment of AlarmConfigReader.alarmConfig is
     * not seen here.
     */
    private final static AlarmConfig alarmConfig = AlarmConfigReader.alarmConfig;

    /**
     * Builds the CMS credential query part, URL-encoded in UTF-8. For example, suffix "x=1" gives
     * "&account=A&password=P&api_key=K&x=1".
     */
    public final static String appendCMSConfig(String suffix) {
        StringBuilder stringBuilder = new StringBuilder(AlarmConstant.AND_CONNECTOR);

        // Each value goes through URLEncoder, so spaces become "+" and an "&" or "=" inside a
        // value cannot split the pair.
        stringBuilder.append("account=").append(URLEncoder.encode(alarmConfig.getCms().getAccount(), StandardCharsets.UTF_8)).append(AlarmConstant.AND_CONNECTOR)
                .append("password=").append(URLEncoder.encode(alarmConfig.getCms().getPassword(), StandardCharsets.UTF_8)).append(AlarmConstant.AND_CONNECTOR)
                .append("api_key=").append(URLEncoder.encode(alarmConfig.getCms().getApiKey(), StandardCharsets.UTF_8)).append(AlarmConstant.AND_CONNECTOR);

        // An empty suffix leaves the string ending in "&".
        return stringBuilder.append(suffix).toString();
    }
}
