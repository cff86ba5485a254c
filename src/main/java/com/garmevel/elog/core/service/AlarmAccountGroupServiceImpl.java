/*
 * Manages alarm account groups. Paging and search queries go straight to the mapper, while writes
 * enforce rules first. A new group gets a generated id and must have a name that no other group
 * already uses. save chooses insert or update by whether the id is empty. Deletion refuses the
 * built-in default group and any group still used by alarm rules; otherwise it removes the group's
 * account links and then the group row. The groups of one account are found by reading that
 * account's link rows and loading each linked group.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garmevel.elog.common.config.CommonConstants;
import com.garmevel.elog.core.api.entity.AlarmAccount2Group;
import com.garmevel.elog.core.api.entity.AlarmAccountGroup;
import com.garmevel.elog.core.api.entity.AlarmRule;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.AlarmAccount2GroupService;
import com.garmevel.elog.core.api.service.AlarmAccountGroupService;
import com.garmevel.elog.core.api.service.AlarmRuleService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.AlarmAccountGroupMapper;

import java.util.Arrays;
import java.util.List;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AlarmAccountGroupServiceImpl implements AlarmAccountGroupService {

    @Autowired
    private AlarmAccountGroupMapper alarmAccountGroupMapper;

    @Autowired
    private AlarmAccount2GroupService alarmAccount2GroupService;
    
    @Autowired
    private AlarmRuleService alarmRuleService;

    @Override
    public int getCountByPaging(AlarmAccountGroup alarmAccountGroup) {
        return alarmAccountGroupMapper.getEntityCountByPaging(alarmAccountGroup);
    }

    @Override
    public List<AlarmAccountGroup> getEntityByPaging(int limit, int offset, AlarmAccountGroup alarmAccountGroup) {
        return alarmAccountGroupMapper.getEntityByPaging(limit, offset, alarmAccountGroup);
    }

    @Override
    public AlarmAccountGroup getEntityById(String id) {
        return alarmAccountGroupMapper.getEntityById(id);
    }

    @Override
    public int addNew(AlarmAccountGroup alarmAccountGroup) {

        // Name uniqueness is checked only on insert; updateById runs no name check.
        checkNameUnique(alarmAccountGroup.getName());

        alarmAccountGroup.setId(UUIDHexGenerator.generate());
        return alarmAccountGroupMapper.insert(alarmAccountGroup);
    }

    /**
     * check if name unique
     * @param name
     */
    private void checkNameUnique(String name) {
        // If any row already has this name, for example a second group named "ops", a business
        // exception is thrown before an id is assigned and nothing is inserted.
        if (alarmAccountGroupMapper.getEntityByName(name) != null) {
            throw new ElogBizException("名称已存在");
        }
    }

    @Override
    public int updateById(AlarmAccountGroup alarmAccountGroup) {
        return alarmAccountGroupMapper.updateEntityById(alarmAccountGroup);
    }

    @Override
    public int save(AlarmAccountGroup alarmAccountGroup) {
        // A null id and an empty id both count as a new group.
        if (Strings.isNullOrEmpty(alarmAccountGroup.getId())) {
            return addNew(alarmAccountGroup);
        } else {
            return updateById(alarmAccountGroup);
        }
    }

    @Override
    public int deleteById(@NonNull String id) {
        
        // built-in alarm account group
        Preconditions.checkArgument(!id.equals(CommonConstants.defaultAlarmGroupId), "elog内置告警账号组，不可删除");
        
    	// Rules that still use this group block the deletion. Their alarm names go into the
    	// exception message, so the user can see which alarms to change first.
    	List<AlarmRule> alarmRuleList = alarmRuleService.getUsedAlarmRule(id);
    	
    	if(!alarmRuleList.isEmpty()){
    		
    		List<String> usedAlarmRuleNameList = Lists.newArrayList();
    		for (AlarmRule alarmRule : alarmRuleList) {
    			usedAlarmRuleNameList.add(alarmRule.getAlarmName());
			}
    		
    		throw new ElogBizException("alarmAccountGroup have being used by alarm" + usedAlarmRuleNameList);
    	}

        // The account links are removed before the group row, and both deletions fall within the
        // class-level transaction.
        alarmAccount2GroupService.deleteEntityByGroupId(id);
        return alarmAccountGroupMapper.deleteEntityById(id);
    }

    @Override
    public List<AlarmAccountGroup> searchEntityByPaging(int limit, int offset, String groupName) {
        return alarmAccountGroupMapper.searchEntityByPaging(limit, offset, groupName);
    }

    @Override
    public int searchEntityCountByPaging(String groupName) {
        return alarmAccountGroupMapper.searchEntityCountByPaging(groupName);
    }

    @Override
    public List<AlarmAccountGroup> getAlarmGroupByAlarmId(String alarmId) {
        return alarmAccountGroupMapper.getAlarmGroupByAlarmId(alarmId);
    }
    
    @Override
	public List<AlarmAccountGroup> getGroupByIds(@NonNull String ids) {
		// "g1,g2" is split into a list that the mapper receives in a single call.
		return alarmAccountGroupMapper.getGroupByIds(Arrays.asList(ids.split(",")));
	}

	@Override
	public List<AlarmAccountGroup> getAlarmGroupByAccountId(String accountId) {
    	
    	// The list starts empty, so an account with no links gets an empty list, not null.
    	List<AlarmAccountGroup> alarmAccountGroupList = Lists.newArrayList();
    	
    	List<AlarmAccount2Group> alarmAccount2GroupList = alarmAccount2GroupService.getEntityByAccountId(accountId);
    	
    	for (AlarmAccount2Group alarmAccount2Group : alarmAccount2GroupList) {
    		
    		// Null link entries are skipped.
    		if(alarmAccount2Group != null){
    			
    			String groupId = alarmAccount2Group.getGroupId();
				AlarmAccountGroup alarmAccountGroup = getEntityById(groupId);
				
				// A link whose group no longer loads is left out of the result without raising an
				// error.
				if(alarmAccountGroup != null){
					alarmAccountGroupList.add(alarmAccountGroup);
				}
    		}
		}
    	
		return alarmAccountGroupList;
	}
}
