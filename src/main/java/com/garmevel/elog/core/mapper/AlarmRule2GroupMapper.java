/*
 * MyBatis mapper for alarm rule links: rule-to-group links written from entities, and
 * rule-to-account links written from separate id values. Deletes and reads are keyed by rule id or
 * group id.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.AlarmRule2Group;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlarmRule2GroupMapper {
    int insert(AlarmRule2Group entity);
    int deleteByRuleId(@Param("ruleId")String ruleId);

    List<AlarmRule2Group> getAlarmRuleByGroupId(@Param("groupId") String groupId);

    /**
     * The link id is supplied by the caller as a separate argument, not taken from an entity.
     */
    int insertAccount(@Param("id") String id, @Param("ruleId") String ruleId, @Param("accountId") String accountId);

    int deleteAccountByRuleId(@Param("ruleId") String ruleId);
}
