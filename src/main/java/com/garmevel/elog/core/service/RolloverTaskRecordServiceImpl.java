/*
 * Records the stages of an index rollover as rows of RolloverTaskRecord. rollover inserts a row
 * keyed by the old index in srcRolloverIndex. shrink, blockWrite, moveAlias and deleteIndex update
 * the row matched on srcRolloverIndex. forceMerge and recoverReplicas update the row matched on
 * shrinkIndex, a value written by shrink. Every step stamps lastUpdateTime with
 * DateUtil.newDate().
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.entity.RolloverTaskRecord;
import com.garmevel.elog.core.api.service.RolloverTaskRecordService;
import com.garmevel.elog.core.mapper.RolloverTaskRecordMapper;

import java.util.Date;
import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RolloverTaskRecordServiceImpl implements RolloverTaskRecordService {

    private static final Logger log = LoggerFactory.getLogger(RolloverTaskRecordServiceImpl.class);

    @Autowired
    private RolloverTaskRecordMapper rolloverTaskRecordMapper;

    @Override
    public void shrink(@NonNull String index, @NonNull String dailyIndex, @NonNull String targetIndex) {
        RolloverTaskRecord rolloverTaskRecord = new RolloverTaskRecord();
        rolloverTaskRecord.setEsIndex(index);
        rolloverTaskRecord.setSrcRolloverIndex(dailyIndex);
        rolloverTaskRecord.setShrinkIndex(targetIndex);
        rolloverTaskRecord.setLastUpdateTime(DateUtil.newDate());
        rolloverTaskRecordMapper.updateBySrcRolloverIndex(rolloverTaskRecord);
    }

    @Override
    public void blockWrite(@NonNull String index, @NonNull String dailyIndex) {
        // The blockWrite column receives the daily index name itself, and the row is matched on
        // the same name.
        RolloverTaskRecord rolloverTaskRecord = new RolloverTaskRecord();
        rolloverTaskRecord.setSrcRolloverIndex(dailyIndex);
        rolloverTaskRecord.setBlockWrite(dailyIndex);
        rolloverTaskRecord.setLastUpdateTime(DateUtil.newDate());
        rolloverTaskRecordMapper.updateBySrcRolloverIndex(rolloverTaskRecord);
    }

    @Override
    public void moveAlias(@NonNull String alias, @NonNull String sourceIndex, @NonNull String targetIndex) {
        // Writes the alias onto the row whose source index is sourceIndex. targetIndex is not
        // stored.
        RolloverTaskRecord rolloverTaskRecord = new RolloverTaskRecord();
        rolloverTaskRecord.setMoveAlias(alias);
        rolloverTaskRecord.setSrcRolloverIndex(sourceIndex);
        rolloverTaskRecord.setLastUpdateTime(DateUtil.newDate());
        rolloverTaskRecordMapper.updateBySrcRolloverIndex(rolloverTaskRecord);
    }

    @Override
    public void deleteIndex(@NonNull String index) {
        // The index is used both as the match key and as the deleteIndex value. It therefore marks
        // the row created when that index was rolled away from.
        RolloverTaskRecord rolloverTaskRecord = new RolloverTaskRecord();
        rolloverTaskRecord.setDeleteIndex(index);
        rolloverTaskRecord.setSrcRolloverIndex(index);
        rolloverTaskRecord.setLastUpdateTime(DateUtil.newDate());
        rolloverTaskRecordMapper.updateBySrcRolloverIndex(rolloverTaskRecord);
    }

    @Override
    public void forceMerge(@NonNull String index) {
        // Matched on shrinkIndex rather than the source index, because the merge runs on the
        // shrunken index.
        RolloverTaskRecord rolloverTaskRecord = new RolloverTaskRecord();
        rolloverTaskRecord.setForceMerge(index);
        rolloverTaskRecord.setShrinkIndex(index);
        rolloverTaskRecord.setLastUpdateTime(DateUtil.newDate());
        rolloverTaskRecordMapper.updateByShrinkIndex(rolloverTaskRecord);
    }

    @Override
    public void recoverReplicas(@NonNull String index) {
        RolloverTaskRecord rolloverTaskRecord = new RolloverTaskRecord();
        // Like forceMerge, this finds the row through the shrink index recorded earlier.
        rolloverTaskRecord.setRecoverReplicas(index);
        rolloverTaskRecord.setShrinkIndex(index);
        rolloverTaskRecord.setLastUpdateTime(DateUtil.newDate());
        rolloverTaskRecordMapper.updateByShrinkIndex(rolloverTaskRecord);
    }

    @Override
    public int getCountByPaging(RolloverTaskRecord rolloverTaskRecord) {
        return rolloverTaskRecordMapper.getEntityCountByPaging(rolloverTaskRecord);
    }

    @Override
    public List<RolloverTaskRecord> getEntityByPaging(int limit, int offset, RolloverTaskRecord rolloverTaskRecord) {
        return rolloverTaskRecordMapper.getEntityByPaging(limit, offset, rolloverTaskRecord);
    }

    @Override
    public void rollover(String index, String oldIndex, String newIndex) {
        RolloverTaskRecord taskRecord = new RolloverTaskRecord();
        Date date = DateUtil.newDate();
        taskRecord.setEsIndex(index);
        taskRecord.setSrcRolloverIndex(oldIndex);
        taskRecord.setRolloverIndex(newIndex);
        taskRecord.setLastUpdateTime(date);
        taskRecord.setCreateTime(date);
        rolloverTaskRecordMapper.insert(taskRecord);
    }

    @Override
    public RolloverTaskRecord getRecordBySrcRolloverIndex(String srcRolloverIndex) {
        // Looks up the row by the old index passed to rollover as its source index.
        return rolloverTaskRecordMapper.getRecordBySrcRolloverIndex(srcRolloverIndex);
    }
}
