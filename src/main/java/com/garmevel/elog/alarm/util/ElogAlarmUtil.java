package com.garmevel.elog.alarm.util;

import com.garmevel.elog.alarm.config.AlarmConfig;
import com.garmevel.elog.alarm.config.AlarmConfigReader;
import com.garmevel.elog.alarm.constant.AlarmConstant;

public class ElogAlarmUtil {

    private final static AlarmConfig alarmConfig = AlarmConfigReader.alarmConfig;

    /**
     * Builds the CMS credential query part. For example, suffix "x=1" gives
     * "&account=A&password=P&api_key=K&x=1".
     */
    public final static String appendCMSConfig(String suffix) {
        StringBuilder stringBuilder = new StringBuilder(AlarmConstant.AND_CONNECTOR);

        stringBuilder.append("account=").append(alarmConfig.getCms().getAccount()).append(AlarmConstant.AND_CONNECTOR)
                .append("password=").append(alarmConfig.getCms().getPassword()).append(AlarmConstant.AND_CONNECTOR)
                .append("api_key=").append(alarmConfig.getCms().getApiKey()).append(AlarmConstant.AND_CONNECTOR);

        return stringBuilder.append(suffix).toString();
    }
}
