/*
 * Combines alarm account, alarm rule and rule-mapping services into two operations.
 * getAlarmRecipients loads the accounts of an alarm and groups their contact values by channel
 * name. saveAlarmRule stores a rule and then links it to groups and, if given, to accounts.
 */
package com.garmevel.elog.core.facade;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.core.api.define.AlarmChannelDef;
import com.garmevel.elog.core.api.entity.AlarmAccount;
import com.garmevel.elog.core.api.entity.AlarmRule;
import com.garmevel.elog.core.api.service.AlarmAccountService;
import com.garmevel.elog.core.api.service.AlarmRule2GroupService;
import com.garmevel.elog.core.api.service.AlarmRuleService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AlarmBizServiceFacade {
    @Autowired
    private AlarmAccountService alarmAccountService;
    @Autowired
    private AlarmRuleService alarmRuleService;
    @Autowired
    private AlarmRule2GroupService alarmRule2GroupService;

    /**
     * Returns a channel-to-recipients map built from the accounts linked to alarmId.
     */
    public Map<String, List<String>> getAlarmRecipients(String alarmId){
        List<AlarmAccount> alarmAccounts = alarmAccountService.getAlarmAccountByAlarmId(alarmId);
        return mergeResult(alarmAccounts);
    }

    private Map<String, List<String>> mergeResult(List<AlarmAccount> alarmAccounts){
        // All five channel keys are filled before any account is read. The returned map always has
        // every channel, possibly with an empty list, so callers can call get without a null
        // check.
        Map<String,List<String>> map = Maps.newHashMap();
        map.put(AlarmChannelDef.Rtx.getChannel(), Lists.newArrayList());
        map.put(AlarmChannelDef.Email.getChannel(),Lists.newArrayList());
        map.put(AlarmChannelDef.WeiXin.getChannel(),Lists.newArrayList());
        map.put(AlarmChannelDef.Voice.getChannel(),Lists.newArrayList());
        map.put(AlarmChannelDef.Sms.getChannel(),Lists.newArrayList());
        // A null account list gives the map of five empty lists.
        if(alarmAccounts==null){
            return map;
        }
        // Recipients keep the order of the account list, and duplicates are not removed: two
        // accounts with the same email add that email twice.
        for(AlarmAccount alarmAccount:alarmAccounts){
            if(!Strings.isNullOrEmpty(alarmAccount.getRtx())){
                map.get(AlarmChannelDef.Rtx.getChannel()).add(alarmAccount.getRtx());
            }
            if(!Strings.isNullOrEmpty(alarmAccount.getEmail())){
                map.get(AlarmChannelDef.Email.getChannel()).add(alarmAccount.getEmail());
            }
            if(!Strings.isNullOrEmpty(alarmAccount.getWeixin())){
                map.get(AlarmChannelDef.WeiXin.getChannel()).add(alarmAccount.getWeixin());
            }
            // The phone number goes into both the Voice and the Sms lists. For an account with rtx
            // "a" and tel "123", the result is Rtx ["a"], Voice ["123"] and Sms ["123"], and the
            // other two channels stay empty.
            if(!Strings.isNullOrEmpty(alarmAccount.getTel())){
                map.get(AlarmChannelDef.Voice.getChannel()).add(alarmAccount.getTel());
            }
            if(!Strings.isNullOrEmpty(alarmAccount.getTel())){
                map.get(AlarmChannelDef.Sms.getChannel()).add(alarmAccount.getTel());
            }
        }
        return map;
    }

    public void saveAlarmRule(AlarmRule alarmRule, List<String> accountIds, List<String> groupIds){
        // Save runs first so the rule carries the id that the group and account mappings read.
        alarmRuleService.save(alarmRule);
        // groupIds is passed on without a null check, unlike accountIds below.
        alarmRule2GroupService.mapAlarmRuleAndGroup(alarmRule.getId(),groupIds);
        // A null accountIds skips account mapping entirely, so the rule ends up linked to groups
        // only.
        if(accountIds!=null){
            alarmRule2GroupService.mapAlarmRuleAndAccount(alarmRule.getId(),accountIds);
        }
    }
}
