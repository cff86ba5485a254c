/*
 * Index rollover steps and their task records: the rollover itself, blocking writes, shrinking,
 * moving an alias, force merging, restoring replicas and deleting the source index, plus paged
 * record queries and lookup by source index.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.RolloverTaskRecord;

import java.util.List;

public interface RolloverTaskRecordService {

    void shrink(String index, String dailyIndex, String targetIndex);

    void blockWrite(String index, String dailyIndex);

    void moveAlias(String alias, String srcRolloverIndex, String rolloverIndex);

    /**
     * 删除索引
     */
    void deleteIndex(String srcRolloverIndex);

    void forceMerge(String shrinkIndex);

    void recoverReplicas(String shrinkIndex);

    /*
     * crud
     */
    int getCountByPaging(RolloverTaskRecord rolloverTaskRecord);

    /**
     * Same shape as CoreService paging, but declared here because this interface does not extend
     * CoreService.
     */
    List<RolloverTaskRecord> getEntityByPaging(int pageIndex, int pageSize, RolloverTaskRecord rolloverTaskRecord);

    /**
     * 滚动索引
     */
    void rollover(String index, String oldIndex, String newIndex);

    /**
     * 以源滚动索引查询
     */
    RolloverTaskRecord getRecordBySrcRolloverIndex(String srcRolloverIndex);
}
