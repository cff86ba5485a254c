/*
 * Manages alarm rules together with their time rules and group links, using the rule mapper, the
 * time-rule mapper and the rule-to-group service. Writes keep the children in step with the rule:
 * adding or updating an aggregate-trigger rule rewrites its time rules with fresh ids that point
 * at the rule, and deleting a rule also drops its links and time rules. Only getEntityById and
 * getUsedAlarmRule attach time rules, while the paging reads return bare rows.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.core.api.entity.AlarmRule;
import com.garmevel.elog.core.api.entity.AlarmRule2Group;
import com.garmevel.elog.core.api.entity.AlarmTimeRule;
import com.garmevel.elog.core.api.service.AlarmRule2GroupService;
import com.garmevel.elog.core.api.service.AlarmRuleService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.AlarmRuleMapper;
import com.garmevel.elog.core.mapper.AlarmTimeRuleMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AlarmRuleServiceImpl implements AlarmRuleService {
    @Autowired
    private AlarmRuleMapper alarmRuleMapper;
    @Autowired
    private AlarmTimeRuleMapper alarmTimeRuleMapper;
    @Autowired
    private AlarmRule2GroupService alarmRule2GroupService;


    /**
     * Counts all rules, because a null filter is passed to the mapper.
     */
    public int getCountByPaging() {
        return alarmRuleMapper.getEntityCountByPaging(null);
    }

    public List<AlarmRule> getEntityByPaging(int limit, int offset) {
        return alarmRuleMapper.getEntityByPaging(limit, offset, null);
    }

    @Override
    public AlarmRule getEntityById(String id) {
        // Time rules are attached only when the rule exists; a missing id returns null without a
        // second query.
        AlarmRule alarmRule = alarmRuleMapper.getEntityById(id);
        //加载关联表记录
        if (alarmRule != null) {
            List<AlarmTimeRule> alarmTimeRuleList = alarmTimeRuleMapper.getAlarmTimeRuleListByAlarmRuleId(alarmRule.getId());
            alarmRule.setAlarmTimeRuleList(alarmTimeRuleList);
        }
        return alarmRule;
    }

    @Override
    public int addNew(AlarmRule alarmRule) {
        // Any id already on the entity is replaced, so the caller's id is never kept.
        alarmRule.setId(UUIDHexGenerator.generate());
        int inserted = alarmRuleMapper.insert(alarmRule);
        // Time rules are written only when the rule row went in and the rule is an aggregate
        // trigger. In that case getAlarmTimeRuleList must be non-null, and each entry gets a new
        // id and the new rule id as its parent.
        if (inserted > 0 && alarmRule.isAggregateTrigger()) {
            alarmRule.getAlarmTimeRuleList().stream().forEach(c -> {
                c.setId(UUIDHexGenerator.generate());
                c.setAlarmRuleId(alarmRule.getId());
            });
            alarmTimeRuleMapper.insertAlarmTimeRuleBatch(alarmRule.getAlarmTimeRuleList());
        }
        return inserted;
    }

    @Override
    public int updateById(AlarmRule alarmRule) {
        int updated = alarmRuleMapper.updateEntityById(alarmRule);
        // Existing time rules are dropped before the update count is checked and are rebuilt only
        // after a successful aggregate-trigger update. So a rule switched off aggregate, or an
        // update that touches no row, ends with no time rules.
        alarmTimeRuleMapper.deleteAlarmTimeRuleByAlarmRuleId(alarmRule.getId());
        if (updated > 0 && alarmRule.isAggregateTrigger()) {
            alarmRule.getAlarmTimeRuleList().stream().forEach(c -> {
                c.setId(UUIDHexGenerator.generate());
                c.setAlarmRuleId(alarmRule.getId());
            });
            alarmTimeRuleMapper.insertAlarmTimeRuleBatch(alarmRule.getAlarmTimeRuleList());
        }
        return updated;
    }

    @Override
    public int save(AlarmRule alarmRule) {
        Preconditions.checkNotNull(alarmRule, "entity alarmrule cannot be null");

        // A null or empty id means a new rule; any other id is treated as an update of that row.
        if (Strings.isNullOrEmpty(alarmRule.getId())) {
            return addNew(alarmRule);
        }

        return updateById(alarmRule);
    }

    @Override
    public int deleteById(String id) {
        int deleted = alarmRuleMapper.deleteEntityById(id);
        //删除关联表记录
        alarmRule2GroupService.deleteByRuleId(id);
        if (deleted > 0) {
            alarmTimeRuleMapper.deleteAlarmTimeRuleByAlarmRuleId(id);
        }
        return deleted;
    }

    @Override
    public List<AlarmRule> getAllAlarmRules() {
        List<AlarmRule> alarmRuleList = new ArrayList<>();
        // Reads pages of 100 until the first null or empty page. For example, 250 rules give pages
        // at offsets 0, 100 and 200 holding 100, 100 and 50; the read at offset 300 comes back
        // empty, and 250 rules are returned.
        int pageSize = 100;
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            List<AlarmRule> entityByPaging = this.getEntityByPaging(pageSize, i * pageSize);
            if (entityByPaging == null || entityByPaging.size() == 0) {
                break;
            }
            alarmRuleList.addAll(entityByPaging);
        }
        return alarmRuleList;
    }

    @Override
    public Map<String, List<AlarmRule>> getAllAlarmRulesGroupByAppName() {
        List<AlarmRule> allAlarmRules = this.getAllAlarmRules();
        Map<String, List<AlarmRule>> result = Maps.newHashMap();
        // Rules keep their paging order inside each app list; a rule with a null app name goes
        // under the null key, which HashMap allows.
        for (AlarmRule rule : allAlarmRules) {
            if (!result.containsKey(rule.getAppName())) {
                result.put(rule.getAppName(), Lists.newArrayList());
            }
            result.get(rule.getAppName()).add(rule);
        }
        return result;
    }

    @Override
    public List<AlarmRule> getAlarmRulesByAppName(String appName) {
        return alarmRuleMapper.getAlarmRulesByAppName(appName);
    }

    @Override
    public void deleteAlarmByAppName(String appName) {
        List<AlarmRule> rules = alarmRuleMapper.getAlarmRulesByAppName(appName);
        // Goes through deleteById for each rule, so each rule's group links and time rules are
        // removed too.
        for (AlarmRule rule : rules) {
            deleteById(rule.getId());
        }
    }

    @Override
    public int getCountByPaging(AlarmRule alarmRule) {
        return alarmRuleMapper.getEntityCountByPaging(alarmRule);
    }

    @Override
    public List<AlarmRule> getEntityByPaging(int limit, int offset, AlarmRule alarmRule) {
        return alarmRuleMapper.getEntityByPaging(limit,offset,alarmRule);
    }

    @Override
    public List<AlarmRule> getUsedAlarmRule(String accountGroupId) {
        List<AlarmRule> alarmRuleList = Lists.newArrayList();
        // Each link costs one getEntityById call, so the returned rules carry their time rules;
        // links to rules that no longer exist are skipped, and the list keeps link order.
        List<AlarmRule2Group> alarmRule2GroupList = alarmRule2GroupService.getEntityByGroupId(accountGroupId);
        if (alarmRule2GroupList != null && !alarmRule2GroupList.isEmpty()) {
            for (AlarmRule2Group alarmRule2Group : alarmRule2GroupList) {
                AlarmRule alarmRule = getEntityById(alarmRule2Group.getRuleId());
                if (alarmRule != null) {
                    alarmRuleList.add(alarmRule);
                }
            }

        }
        return alarmRuleList;
    }

}
