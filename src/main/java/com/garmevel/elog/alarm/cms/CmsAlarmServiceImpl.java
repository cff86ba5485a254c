/*
 * Delivers an alarm event over CMS: the event's comma-separated group ids are resolved to alarm
 * accounts, each account contributes one message per non-empty rtx or weixin address, and the
 * collected messages are serialised by the sender, wrapped with CMS settings and posted as a form
 * to the request URL from the loaded alarm configuration.
 */
package com.garmevel.elog.alarm.cms;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garmevel.elog.alarm.AlarmService;
import com.garmevel.elog.alarm.config.AlarmConfigReader;
import com.garmevel.elog.alarm.util.ElogAlarmUtil;
import com.garmevel.elog.common.define.AlarmChannelDef;
import com.garmevel.elog.common.util.HttpUtil;
import com.garmevel.elog.core.api.bean.AlarmEvent;
import com.garmevel.elog.core.api.entity.AlarmAccount;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class CmsAlarmServiceImpl implements AlarmService {

    private AlarmAccountGroupOptService alarmAccountGroupOptService;

    public CmsAlarmServiceImpl(AlarmAccountGroupOptService alarmAccountGroupOptService) {
        this.alarmAccountGroupOptService = alarmAccountGroupOptService;
    }

    @Override
    public void process(AlarmEvent alarmEvent) {
        log.info("send with alarmEvent {} ", alarmEvent);
        String alarmRecordId = alarmEvent.getAlarmRecordId();
        String groupIds = alarmEvent.getGroupIds();
        // A null or empty group id string ends processing before any lookup or HTTP call.
        if(Strings.isNullOrEmpty(groupIds)){
            log.info("no groupId found for alarmEvent [{}]", alarmEvent);
            return;
        }
        // For example "3,7" is looked up as the ids 3 and 7; split keeps inner empty strings, so
        // "3,,7" also passes an empty id.
        List<AlarmAccount> alarmAccountList = alarmAccountGroupOptService.getAlarmAccountListByGroupIds(groupIds.split(","));
        // No matching accounts means nothing is posted.
        if(Objects.isNull(alarmAccountList) || alarmAccountList.isEmpty()){
            return;
        }
        List<CmsAlarm> cmsAlarms = Lists.newArrayList();
        // The sender receives the list while it is still empty; it is serialised only after the
        // loop below has added every message.
        CmsAlarmSender sender = new CmsAlarmSender(cmsAlarms);
        for(AlarmAccount alarmAccount : alarmAccountList){
            String rtx = alarmAccount.getRtx();
            String weixin = alarmAccount.getWeixin();
            // An account with both an rtx and a weixin value yields two messages, so two such
            // accounts produce four; each content repeats the title on its first line.
            if (!Strings.isNullOrEmpty(rtx)) {
                CmsAlarm cmsAlarm = new CmsAlarm();
                cmsAlarm.setChannel(AlarmChannelDef.rtx);
                cmsAlarm.setTitle(alarmEvent.getTitle());
                cmsAlarm.setContent(alarmEvent.getTitle() + "\n" + alarmEvent.getContent());
                cmsAlarm.setTo(rtx);
                cmsAlarms.add(cmsAlarm);
            }
            if (!Strings.isNullOrEmpty(weixin)) {
                CmsAlarm cmsAlarm = new CmsAlarm();
                cmsAlarm.setTitle(alarmEvent.getTitle());
                cmsAlarm.setContent(alarmEvent.getTitle() + "\n" + alarmEvent.getContent());
                cmsAlarm.setChannel(AlarmChannelDef.weixin);
                cmsAlarm.setTo(weixin);
                cmsAlarms.add(cmsAlarm);
            }
        }
        // The post still happens when accounts exist but none has an rtx or weixin value, carrying
        // an empty message list.
        HttpUtil.doPostWithForm(AlarmConfigReader.alarmConfig.getCms().getRequestUrl(),
                ElogAlarmUtil.appendCMSConfig(sender.string(alarmRecordId)));
    }
}
