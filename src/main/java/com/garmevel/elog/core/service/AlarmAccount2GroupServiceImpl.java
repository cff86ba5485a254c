/*
 * Stores and removes the rows that link an alarm account to an account group, passing each call
 * straight to the mapper. Each new link gets a freshly generated id just before it is inserted.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.entity.AlarmAccount2Group;
import com.garmevel.elog.core.api.service.AlarmAccount2GroupService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.AlarmAccount2GroupMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AlarmAccount2Group服务实现
 */
@Service
public class AlarmAccount2GroupServiceImpl implements AlarmAccount2GroupService {

    @Autowired
    private AlarmAccount2GroupMapper alarmAccount2GroupMapper;

    @Override
    public void addNew(AlarmAccount2Group alarmAccount2Group) {
        // The id is overwritten on every call, so a caller can pass the same object again and
        // again and each insert still gets its own id.
        alarmAccount2Group.setId(UUIDHexGenerator.generate());
        alarmAccount2GroupMapper.insert(alarmAccount2Group);
    }

    @Override
    public void deleteEntityByGroupId(String groupId) {
        alarmAccount2GroupMapper.deleteEntityByGroupId(groupId);
    }

    @Override
    public List<AlarmAccount2Group> getEntityByAccountId(String accountId) {
        return alarmAccount2GroupMapper.getEntityByAccountId(accountId);
    }

}
