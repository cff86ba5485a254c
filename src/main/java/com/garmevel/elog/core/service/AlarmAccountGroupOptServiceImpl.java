/*
 * Coordinates account groups with their member accounts and works out which accounts should
 * receive a given alarm record. save writes the group first, then replaces its membership: it
 * deletes every existing link and inserts one link per account id. Account lookups by group go
 * through the account service. The comma-separated group list stored on a search alarm is split
 * and resolved the same way. The class-level transactional annotation makes the group write, the
 * link deletion and the link inserts of one save a single transaction.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.AlarmAccount;
import com.garmevel.elog.core.api.entity.AlarmAccount2Group;
import com.garmevel.elog.core.api.entity.AlarmAccountGroup;
import com.garmevel.elog.core.api.entity.AlarmRecord;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.api.service.AlarmAccount2GroupService;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;
import com.garmevel.elog.core.api.service.AlarmAccountGroupService;
import com.garmevel.elog.core.api.service.AlarmAccountService;
import com.garmevel.elog.core.api.service.AlarmRecordService;
import com.garmevel.elog.core.api.service.SearchAlarmService;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class AlarmAccountGroupOptServiceImpl implements AlarmAccountGroupOptService {

    @Autowired
    private AlarmAccountGroupService alarmAccountGroupService;

    @Autowired
    private AlarmAccount2GroupService alarmAccount2GroupService;
    
    @Autowired
    private AlarmAccountService alarmAccountService;
    
    @Autowired
    private SearchAlarmService searchAlarmService;
    
    @Autowired
    private AlarmRecordService alarmRecordService;

    @Override
    public void save(AlarmAccountGroup alarmAccountGroup, List<String> accountIds) {

        // For a new group the group service assigns the id on this same object, so groupId below
        // is set whether the group was inserted or updated.
        alarmAccountGroupService.save(alarmAccountGroup);

        String groupId = alarmAccountGroup.getId();
        // Deleting first makes accountIds the complete new membership; an empty list leaves the
        // group with no accounts.
        alarmAccount2GroupService.deleteEntityByGroupId(groupId);

        // One object is reused for every account; the link service gives it a fresh id on each
        // addNew, so every inserted row is distinct.
        AlarmAccount2Group alarmAccount2Group = new AlarmAccount2Group();
        alarmAccount2Group.setGroupId(groupId);
        for (String accountId : accountIds) {
            alarmAccount2Group.setAccountId(accountId);
            alarmAccount2GroupService.addNew(alarmAccount2Group);
        }
    }

    @Override
    public List<AlarmAccount> getAlarmAccountListByGroupId(String groupId) {
        return alarmAccountService.getAlarmAccountByGroupId(groupId);
    }

    @Override
    public List<AlarmAccount> getAlarmAccountListByGroupIds(String[] groupIds) {
        return alarmAccountService.getAlarmAccountByGroupIds(groupIds);
    }

	@Override
	public List<AlarmAccount> getAlarmAccountListByGroupIds(@NonNull String groupIds) {
		// "a,b" becomes ["a","b"]; parts are not trimmed, so "a, b" looks up the group " b".
		return getAlarmAccountListByGroupIds(groupIds.split(",")); 
	}

	@Override
	public List<AlarmAccount> getAlarmAccountList(@NonNull String alarmRecordId) {
		
		AlarmRecord alarmRecord = alarmRecordService.getEntityById(alarmRecordId);
		
		// Only search alarms resolve recipients, through the cmsAlarmId group list on their rule.
		// Real-time and any other alarm types return null.
		switch (alarmRecord.getAlarmType()) {
			case SEARCH_ALARM:
				try {
					SearchAlarm searchAlarm = searchAlarmService.getEntityById(alarmRecord.getAlarmRuleId());
					String cmsAlarmId = searchAlarm.getCmsAlarmId();
					// A search alarm with no group list has nobody to notify, so the method
					// returns null instead of an empty list.
					if (Strings.isNullOrEmpty(cmsAlarmId)) {
						log.info("searchAlarm {} cannot find cmsAlarm config", searchAlarm);
						return null;
					}
					String[] cmsGroupIds = cmsAlarmId.split(",");
					return getAlarmAccountListByGroupIds(cmsGroupIds);
				} catch (Exception e) {
					// Any failure during the lookup is logged, and null is returned rather than
					// the exception being thrown.
					log.error("get alarmAccount from alarmRecord fail", e);
					return null;
				}
			case REAL_TIME_ALARM:
				return null;
			default:
				return null;
		}
	}
    
}
