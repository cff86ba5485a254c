/*
 * Stores alarm records through the mapper: paging queries, lookup by id, insert, update, delete,
 * and history queries filtered by a SearchAlarmHistoryWrapper. save inserts with a newly generated
 * id when the record's id is null or empty and updates the record otherwise. The new id is written
 * onto the caller's object, so callers such as the alarm processor read it after save.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.core.api.bean.SearchAlarmHistoryWrapper;
import com.garmevel.elog.core.api.entity.AlarmRecord;
import com.garmevel.elog.core.api.service.AlarmRecordService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.AlarmRecordMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AlarmRecordServiceImpl implements AlarmRecordService{

    @Autowired
    private AlarmRecordMapper alarmRecordMapper;

    @Override
    public int getCountByPaging(AlarmRecord alarmRecord) {
        return alarmRecordMapper.getEntityCountByPaging(alarmRecord);
    }

    @Override
    public List<AlarmRecord> getEntityByPaging(int limit, int offset, AlarmRecord alarmRecord) {
        return alarmRecordMapper.getEntityByPaging(limit, offset, alarmRecord);
    }

    @Override
    public AlarmRecord getEntityById(String id) {
        return alarmRecordMapper.getEntityById(id);
    }

    @Override
    public int addNew(AlarmRecord alarmRecord) {
        // Any id already set is replaced, so only save's empty-id branch or a direct call should
        // reach here.
        alarmRecord.setId(UUIDHexGenerator.generate());
        return alarmRecordMapper.insert(alarmRecord);
    }

    @Override
    public int updateById(AlarmRecord alarmRecord) {
        return alarmRecordMapper.updateEntityById(alarmRecord);
    }

    @Override
    public int save(AlarmRecord alarmRecord) {
        // A null record fails fast with a clear message instead of failing later when its id is
        // read.
        Preconditions.checkNotNull(alarmRecord, "entity alarmRecord cannot be null");

        if (Strings.isNullOrEmpty(alarmRecord.getId())) {
            return addNew(alarmRecord);
        } else {
            return updateById(alarmRecord);
        }

    }

    @Override
    public int deleteById(String id) {
        return alarmRecordMapper.deleteEntityById(id);
    }

    @Override
    public long getRecordCountByPaging(SearchAlarmHistoryWrapper wrapper) {
        // The history count is returned as a long, unlike the int counts of the other paging
        // queries.
        return alarmRecordMapper.getRecordCountByPaging(wrapper);
    }

    @Override
    public List getRecordByPaging(SearchAlarmHistoryWrapper wrapper) {
        // The list is raw; the mapper alone decides what type its elements are.
        return alarmRecordMapper.getRecordByPaging(wrapper);
    }
}
