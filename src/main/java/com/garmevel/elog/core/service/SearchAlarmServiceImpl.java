/*
 * Service layer for search alarm records that passes paging, lookup, delete and listing straight
 * to SearchAlarmMapper. Writes go through addNew or updateById, and save picks between them by
 * whether the id is null or empty. Both write paths first run valid, which asks the mapper for a
 * duplicate matching id, alarm name and app name. If any row comes back, Preconditions throws
 * IllegalArgumentException with the duplicate-name message and nothing is written.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.api.service.SearchAlarmService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.SearchAlarmMapper;

import java.util.List;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchAlarmServiceImpl implements SearchAlarmService {

    @Autowired
    private SearchAlarmMapper searchAlarmMapper;

    /**
     * @param searchAlarm 查询条件 name
     * @return 总记录数
     */
    @Override
    public int getCountByPaging(SearchAlarm searchAlarm) {
        return searchAlarmMapper.getEntityCountByPaging(searchAlarm);
    }

    /**
     * @param limit       每页多少
     * @param offset      偏移量
     * @param searchAlarm 查询条件
     * @return SearchAlarmList
     */
    @Override
    public List<SearchAlarm> getEntityByPaging(int limit, int offset, SearchAlarm searchAlarm) {
        return searchAlarmMapper.getEntityByPaging(limit, offset, searchAlarm);
    }

    /**
     * 根据ID获取SearchAlarm
     *
     * @param id sa id
     * @return SearchAlarm
     */
    @Override
    public SearchAlarm getEntityById(@NonNull String id) {
        return searchAlarmMapper.getEntityById(id);
    }

    /**
     * 插入一条SearchAlarm数据
     *
     * @param searchAlarm sa
     * @return line
     */
    @Override
    public int addNew(@NonNull SearchAlarm searchAlarm) {
        valid(searchAlarm);
        // The id is generated only after valid, so a new alarm's duplicate check carries the
        // caller's id, which is null or empty when reached through save, rather than the generated
        // one.
        searchAlarm.setId(UUIDHexGenerator.generate());
        return searchAlarmMapper.insert(searchAlarm);
    }

    /**
     * @param searchAlarm sa
     * @return line
     */
    @Override
    public int updateById(@NonNull SearchAlarm searchAlarm) {
        valid(searchAlarm);
        return searchAlarmMapper.updateEntityById(searchAlarm);
    }

    /**
     * @param searchAlarm sa
     * @return line
     */
    @Override
    public int save(@NonNull SearchAlarm searchAlarm) {
        // An id of null or "" routes to addNew, which replaces it with a generated id. An id such
        // as "abc" routes to updateById.
        if (Strings.isNullOrEmpty(searchAlarm.getId())){
            return addNew(searchAlarm);
        }else {
            return updateById(searchAlarm);
        }
    }

    /**
     * 校验SearchAlarm的name
     * @param searchAlarm sa
     */
    private void valid(SearchAlarm searchAlarm) {
        // A fresh condition object holds only id, alarm name and app name, so no other fields set
        // on the input become part of the duplicate query.
        SearchAlarm searchCondition = new SearchAlarm();
        searchCondition.setId(searchAlarm.getId());
        searchCondition.setAlarmName(searchAlarm.getAlarmName());
        searchCondition.setAppName(searchAlarm.getAppName());
        // Any non-null result from the mapper counts as a duplicate and aborts the write before
        // the insert or update runs.
        Preconditions.checkArgument(getDuplicateSearchAlarm(searchCondition) == null, "告警名称重复");
    }

    /**
     * 验证名称是否重复
     * @param searchAlarm 查询条件name， id
     * @return SearchAlarm
     */
    private SearchAlarm getDuplicateSearchAlarm(SearchAlarm searchAlarm) {
        return searchAlarmMapper.getDuplicateSearchAlarm(searchAlarm);
    }

    /**
     * 根据ID删除SearchAlarm
     *
     * @param id sa id
     * @return line
     */
    @Override
    public int deleteById(@NonNull String id) {
        return searchAlarmMapper.deleteEntityById(id);
    }

    /**
     * 获取全部的告警配置
     * @return List<SearchAlarm>
     */
    @Override
    public List<SearchAlarm> getAllSearchAlarm() {
        return searchAlarmMapper.getAllSearchAlarm();
    }
}
