/*
 * Flattens a list of alarms into a PHP-style form body tied to one alarm record ID. Each alarm
 * becomes a nested map and the maps go into a list. PHPURLBuilder then expands the whole structure
 * into encoded key/value pairs.
 */
package com.garmevel.elog.alarm.cms;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.util.PHPURLBuilder;

import java.util.List;
import java.util.Map;

/**
 * Builds the alarm part of the form posted to the CMS gateway; the credentials are added by
 * ElogAlarmUtil.appendCMSConfig.
 */
public class CmsAlarmSender {

    private final List<CmsAlarm> cmsAlarms;

    public CmsAlarmSender(List<CmsAlarm> cmsAlarms) {
        this.cmsAlarms = cmsAlarms;
    }

    /**
     * Gives alarmRecordId=...&data[0][channel]=...&data[0][title]=...&data[0][content]=...&data[0][to]=...
     * with one data entry per alarm, URL-encoded in UTF-8.
     */
    public String string(String alarmRecordId) {
        // Linked maps keep insertion order, so alarmRecordId always comes first and each entry
        // lists channel, title, content and to in that order.
        Map<String, Object> map = Maps.newLinkedHashMap();
        map.put("alarmRecordId", alarmRecordId);
        List<Map<String, String>> dataList = Lists.newArrayList();
        for (CmsAlarm cmsAlarm : cmsAlarms) {
            Map<String, String> data = Maps.newLinkedHashMap();
            // The enum's name is sent, for example rtx. A null channel throws here, while a null
            // title, content or to is simply left out by the builder.
            data.put("channel", cmsAlarm.getChannel().name());
            data.put("title", cmsAlarm.getTitle());
            data.put("content", cmsAlarm.getContent());
            data.put("to", cmsAlarm.getTo());
            dataList.add(data);
        }
        map.put("data", dataList);
        return PHPURLBuilder.httpBuildQuery(map, "UTF-8");
    }
}
