/*
 * Manages alarm accounts. Paging, search and id lookups are passed to the mapper. A new account
 * needs a non-empty name that no other account uses. save inserts when the id is empty and updates
 * otherwise. Deletion is refused while the account belongs to any group, and the error message
 * names those groups. Accounts for several groups are gathered by querying each group in turn and
 * joining the results.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garmevel.elog.core.api.entity.AlarmAccount;
import com.garmevel.elog.core.api.entity.AlarmAccountGroup;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.AlarmAccountGroupService;
import com.garmevel.elog.core.api.service.AlarmAccountService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.AlarmAccountMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AlarmAccountServiceImpl implements AlarmAccountService {

    @Autowired
    private AlarmAccountMapper alarmAccountMapper;
    
    @Autowired
    private AlarmAccountGroupService alarmAccountGroupService;

    @Override
    public int getCountByPaging(AlarmAccount alarmAccount) {
        return alarmAccountMapper.getEntityCountByPaging(alarmAccount);
    }

    @Override
    public List<AlarmAccount> getEntityByPaging(int limit, int offset, AlarmAccount alarmAccount) {
        return alarmAccountMapper.getEntityByPaging(limit, offset, alarmAccount);
    }

    @Override
    public AlarmAccount getEntityById(String id) {
        return alarmAccountMapper.getEntityById(id);
    }

    @Override
    public int addNew(AlarmAccount alarmAccount) {
        // A null entity is rejected before any of its fields are touched.
        Preconditions.checkNotNull(alarmAccount, "entity alarmAccount cannot be null");

        // The id is set before validation, so if a later check fails, the caller's object keeps
        // the new id even though nothing is inserted.
        alarmAccount.setId(UUIDHexGenerator.generate());

        // Both null and "" are rejected as account names.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(alarmAccount.getAccountName()), "alarmAccount.accountName cannot be null");

        checkAccountNameUnique(alarmAccount.getAccountName());

        return alarmAccountMapper.insert(alarmAccount);
    }

    private void checkAccountNameUnique(String accountName) {
        // Any existing account with the same name blocks the insert; the message repeats the name
        // inside brackets.
        AlarmAccount account = alarmAccountMapper.getAlarmAccountByName(accountName);
        if (account != null) {
            throw new ElogBizException("账号名称[" + accountName + "]已经存在");
        }
    }

    @Override
    public int updateById(AlarmAccount alarmAccount) {
        return alarmAccountMapper.updateEntityById(alarmAccount);
    }

    @Override
    public int save(AlarmAccount alarmAccount) {
        Preconditions.checkNotNull(alarmAccount, "entity cannot be null");

        if (Strings.isNullOrEmpty(alarmAccount.getId())) {
            return addNew(alarmAccount);
        } else {
            return updateById(alarmAccount);
        }

    }

	@Override
	public int deleteById(String id) {
		
		// Group membership is found through the group service, which reads this account's link
		// rows.
		List<AlarmAccountGroup> alarmAccountGroupList = alarmAccountGroupService.getAlarmGroupByAccountId(id);
		
		if(!alarmAccountGroupList.isEmpty()){
			
			List<String> accountGroupNameList = Lists.newArrayList();
			
			for (AlarmAccountGroup alarmAccountGroup : alarmAccountGroupList) {
				// Null entries are skipped when building the list of names for the message.
				if(alarmAccountGroup != null){
					accountGroupNameList.add(alarmAccountGroup.getName());
				}
			}
			
			throw new ElogBizException("alarmAccount have being used by alarmAccountGroup" + accountGroupNameList);
		}
		
		// This line is reached only when no group links the account.
		return alarmAccountMapper.deleteEntityById(id);
	}

    @Override
    public List<AlarmAccount> queryAccountInfo(List<String> accountIds) {
        return alarmAccountMapper.queryAccountInfo(accountIds);
    }

    @Override
    public List<AlarmAccount> getAlarmAccountByAlarmId(String alarmId) {
        return alarmAccountMapper.getAlarmAccountByAlarmId(alarmId);
    }

    @Override
    public List<AlarmAccount> searchEntityByPaging(int limit, int offset, String search) {
        return alarmAccountMapper.searchEntityList(limit, offset, search);
    }

    @Override
    public int searchCountByPaging(String search) {
        return alarmAccountMapper.searchEntityCount(search);
    }
    
    @Override
    public List<AlarmAccount> getAlarmAccountByGroupId(String groupId) {
        return alarmAccountMapper.getAlarmAccountByGroupId(groupId);
    }

	@Override
	public List<AlarmAccount> getAlarmAccountByGroupIds(String[] groupIds) {
		
		List<AlarmAccount> alarmAccountList = Lists.newArrayList();
		
		// Results are appended in the order of groupIds and nothing removes duplicates: groups g1
		// {a,b} and g2 {b} give [a,b,b]. An empty array gives an empty list.
		for (String groupId : groupIds) {
			alarmAccountList.addAll(getAlarmAccountByGroupId(groupId));
		}
		
		return alarmAccountList;
	}
}
