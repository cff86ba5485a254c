/*
 * MyBatis mapper for log filter rules, adding delete by application name to CoreMapper.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.BizLogFilterRule;

import org.apache.ibatis.annotations.Param;

public interface BizLogFilterRuleMapper extends CoreMapper<BizLogFilterRule> {
    int deleteByAppName(@Param("appName") String appName);
}
