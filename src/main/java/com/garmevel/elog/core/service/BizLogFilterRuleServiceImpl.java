/*
 * Checks log filter rule arguments with Guava and delegates storage to the mapper. Both write
 * paths stamp the update time. deleteByAppName is called by the application service when an
 * application is deleted.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.entity.BizLogFilterRule;
import com.garmevel.elog.core.api.service.BizLogFilterRuleService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.BizLogFilterRuleMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BizLogFilterRuleServiceImpl implements BizLogFilterRuleService {
    @Autowired
    private BizLogFilterRuleMapper bizLogFilterRuleMapper;

    @Override
    public int getCountByPaging(BizLogFilterRule bizLogFilterRule) {
        return bizLogFilterRuleMapper.getEntityCountByPaging(bizLogFilterRule);
    }

    @Override
    public List<BizLogFilterRule> getEntityByPaging(int limit, int offset, BizLogFilterRule bizLogFilterRule) {
        return bizLogFilterRuleMapper.getEntityByPaging(limit,offset,bizLogFilterRule);
    }

    @Override
    public BizLogFilterRule getEntityById(String id) {
        // Null ids are rejected with NullPointerException, while empty ones reach the mapper.
        Preconditions.checkNotNull(id);
        return bizLogFilterRuleMapper.getEntityById(id);
    }

    @Override
    public int addNew(BizLogFilterRule bizLogFilterRule) {
        Preconditions.checkNotNull(bizLogFilterRule);
        // Both the id and updateTime are set here, overwriting any values the caller supplied.
        bizLogFilterRule.setId(UUIDHexGenerator.generate());
        bizLogFilterRule.setUpdateTime(DateUtil.newDate());
        return bizLogFilterRuleMapper.insert(bizLogFilterRule);
    }

    @Override
    public int updateById(BizLogFilterRule bizLogFilterRule) {
        Preconditions.checkNotNull(bizLogFilterRule);
        // A null id fails with NullPointerException, and updateTime is refreshed on each update
        // before the row is written.
        Preconditions.checkNotNull(bizLogFilterRule.getId());
        bizLogFilterRule.setUpdateTime(DateUtil.newDate());
        return bizLogFilterRuleMapper.updateEntityById(bizLogFilterRule);
    }

    @Override
    public int save(BizLogFilterRule bizLogFilterRule) {
        Preconditions.checkNotNull(bizLogFilterRule);
        // A null or empty id routes to addNew, so updateById is only reached with a non-empty id.
        if (Strings.isNullOrEmpty(bizLogFilterRule.getId())) {
            return addNew(bizLogFilterRule);
        } else {
            return updateById(bizLogFilterRule);
        }
    }

    @Override
    public int deleteById(String id) {
        Preconditions.checkNotNull(id);
        return bizLogFilterRuleMapper.deleteEntityById(id);
    }

    @Override
    public int deleteByAppName(String bizAppName) {
        // Returns the mapper's deleted-row count; a null name fails with NullPointerException
        // before the query.
        Preconditions.checkNotNull(bizAppName);
        return bizLogFilterRuleMapper.deleteByAppName(bizAppName);
    }

}
