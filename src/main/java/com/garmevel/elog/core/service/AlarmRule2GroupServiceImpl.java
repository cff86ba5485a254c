/*
 * Keeps the mappings from an alarm rule to its groups and to individual accounts. Each map method
 * replaces a rule's whole mapping of one kind: it deletes all existing rows for the rule, then
 * inserts one row per id, each with a fresh generated id. deleteByRuleId clears both kinds.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.entity.AlarmRule2Group;
import com.garmevel.elog.core.api.service.AlarmRule2GroupService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.AlarmRule2GroupMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 告警规则和告警组的映射
 */
@Service
public class AlarmRule2GroupServiceImpl implements AlarmRule2GroupService {
    @Autowired
    private AlarmRule2GroupMapper alarmRule2GroupMapper;

    @Override
    public void mapAlarmRuleAndGroup(String ruleId, List<String> groupIds) {
        // Deleting first makes groupIds the full new set; an empty list leaves the rule with no
        // groups.
        alarmRule2GroupMapper.deleteByRuleId(ruleId);

        AlarmRule2Group alarmRule2Group = new AlarmRule2Group();
        alarmRule2Group.setRuleId(ruleId);
        // One object is reused, and addNew gives it a new id on each pass, so every row is
        // distinct.
        for (String groupId : groupIds) {
            alarmRule2Group.setGroupId(groupId);
            addNew(alarmRule2Group);
        }
    }

    @Override
    public void mapAlarmRuleAndAccount(String ruleId, List<String> accountIds) {
        alarmRule2GroupMapper.deleteAccountByRuleId(ruleId);
        for (String accountId : accountIds) {
            // Account rows are written directly from the id, rule and account values; the ids are
            // not checked for duplicates.
            alarmRule2GroupMapper.insertAccount(UUIDHexGenerator.generate(), ruleId, accountId);
        }
    }

    @Override
    public int addNew(AlarmRule2Group alarmRule2Group) {
        alarmRule2Group.setId(UUIDHexGenerator.generate());
        return alarmRule2GroupMapper.insert(alarmRule2Group);
    }

    @Override
    public void deleteByRuleId(String ruleId) {
        alarmRule2GroupMapper.deleteByRuleId(ruleId);
        // Group links and account links live in separate stores, so both must be cleared.
        alarmRule2GroupMapper.deleteAccountByRuleId(ruleId);
    }

    @Override
    public List<AlarmRule2Group> getEntityByGroupId(String id) {
        return alarmRule2GroupMapper.getAlarmRuleByGroupId(id);
    }
}
