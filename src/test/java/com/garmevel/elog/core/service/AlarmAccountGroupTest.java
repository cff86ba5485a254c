/*
 * Exercises alarm accounts and account groups against the live database: names that must be
 * unique, group membership, lookups by several ids, and deletes that are refused while a row is
 * still in use. One shared Spring context and JdbcTemplate are built per class, and all names
 * carry a per-run PREFIX so that the teardown removes only this run's rows. The single test moves
 * from accounts to groups to a rule that uses a group, then frees the rows in reverse order so
 * each delete can succeed.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.common.config.CommonConstants;
import com.garmevel.elog.common.define.AlarmTypeDef;
import com.garmevel.elog.core.api.entity.AlarmAccount;
import com.garmevel.elog.core.api.entity.AlarmAccountGroup;
import com.garmevel.elog.core.api.entity.AlarmRule;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;
import com.garmevel.elog.core.api.service.AlarmAccountGroupService;
import com.garmevel.elog.core.api.service.AlarmAccountService;
import com.garmevel.elog.core.api.service.AlarmRuleService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.core.facade.AlarmBizServiceFacade;
import com.google.common.collect.Lists;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Against MariaDB elog: alarm accounts and groups, unique names and refused deletes.
 */
public class AlarmAccountGroupTest {

    private static AnnotationConfigApplicationContext context;

    private static JdbcTemplate jdbc;

    /**
     * A random per-run prefix keeps repeated runs from colliding on the unique account and group
     * names.
     */
    private static final String PREFIX = "account-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() {
        // Links are deleted before the rows they point at, and they are found by joining on names
        // that still exist at that moment.
        jdbc.update("DELETE FROM alarm_rule_to_group WHERE ruleId IN (SELECT id FROM alarm_rule WHERE appName LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_rule WHERE appName LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account_to_group WHERE groupId IN (SELECT id FROM alarm_account_group WHERE name LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account_group WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account WHERE accountName LIKE ?", PREFIX + "%");
        context.close();
    }

    /**
     * Not saved here. rtx is the bare name without PREFIX, so rtx() gives short values such as
     * "ann" to compare against.
     */
    private static AlarmAccount account(String name) {
        AlarmAccount account = new AlarmAccount();
        account.setAccountName(PREFIX + name);
        account.setRtx(name);
        return account;
    }

    private static AlarmAccountGroup group(String name) {
        AlarmAccountGroup group = new AlarmAccountGroup();
        group.setName(PREFIX + name);
        return group;
    }

    /**
     * Keeps list order, so the assertions also check the order in which the services return
     * accounts.
     */
    private static List<String> rtx(List<AlarmAccount> accounts) {
        return accounts.stream().map(AlarmAccount::getRtx).collect(Collectors.toList());
    }

    @Test
    public void accountsAndGroupsKeepUniqueNamesAndRefuseDeletesInUse() {
        AlarmAccountService accountService = context.getBean(AlarmAccountService.class);
        AlarmAccountGroupService groupService = context.getBean(AlarmAccountGroupService.class);
        AlarmAccountGroupOptService optService = context.getBean(AlarmAccountGroupOptService.class);

        AlarmAccount ann = account("ann");
        AlarmAccount bob = account("bob");
        accountService.save(ann);
        accountService.save(bob);
        try {
            // This account has the same accountName as ann and is expected to be refused.
            accountService.save(account("ann"));
            fail("an account name was added twice");
        } catch (ElogBizException expected) {
        }
        // Still 2, so the refused duplicate left no row behind.
        assertEquals(2, accountService.searchCountByPaging(PREFIX));
        // Of the two matches, the paged query with arguments (1, 1) is expected to return bob
        // alone.
        assertEquals(Lists.newArrayList("bob"), rtx(accountService.searchEntityByPaging(1, 1, PREFIX)));

        AlarmAccountGroup ops = group("ops");
        AlarmAccountGroup dev = group("dev");
        optService.save(ops, Lists.newArrayList(ann.getId(), bob.getId()));
        optService.save(dev, Lists.newArrayList(bob.getId()));
        try {
            groupService.save(group("ops"));
            fail("a group name was added twice");
        } catch (ElogBizException expected) {
        }
        assertEquals(Lists.newArrayList("ann", "bob"), rtx(optService.getAlarmAccountListByGroupId(ops.getId())));
        // The ids are comma-joined. The result follows the order of the ids, dev first, and bob
        // appears twice because no duplicates are removed.
        assertEquals(Lists.newArrayList("bob", "ann", "bob"), rtx(optService.getAlarmAccountListByGroupIds(dev.getId() + "," + ops.getId())));
        assertEquals(2, groupService.getGroupByIds(ops.getId() + "," + dev.getId()).size());
        // bob belongs to both ops and dev.
        assertEquals(2, groupService.getAlarmGroupByAccountId(bob.getId()).size());

        // membership is replaced on a new save
        optService.save(ops, Lists.newArrayList(ann.getId()));
        assertEquals(Lists.newArrayList("ann"), rtx(optService.getAlarmAccountListByGroupId(ops.getId())));

        try {
            // ann is still a member of ops, so deleting her account is refused.
            accountService.deleteById(ann.getId());
            fail("an account in a group was deleted");
        } catch (ElogBizException expected) {
        }

        AlarmRule rule = new AlarmRule();
        rule.setAppName(PREFIX + "order");
        rule.setAlarmName("ERROR");
        rule.setAlarmType(AlarmTypeDef.REAL_TIME);
        context.getBean(AlarmBizServiceFacade.class).saveAlarmRule(rule, null, Lists.newArrayList(ops.getId()));
        assertEquals(PREFIX + "ops", groupService.getAlarmGroupByAlarmId(rule.getId()).get(0).getName());
        try {
            groupService.deleteById(ops.getId());
            fail("a group used by a rule was deleted");
        } catch (ElogBizException expected) {
        }
        try {
            // The built-in group is refused with an IllegalArgumentException, not the
            // ElogBizException used for groups that are in use.
            groupService.deleteById(CommonConstants.defaultAlarmGroupId);
            fail("the built-in group was deleted");
        } catch (IllegalArgumentException expected) {
        }
        assertNotNull(groupService.getEntityById(CommonConstants.defaultAlarmGroupId));

        // once the rule is gone the group goes with its links, and then the account may go
        context.getBean(AlarmRuleService.class).deleteById(rule.getId());
        assertEquals(1, groupService.deleteById(ops.getId()));
        assertEquals(1, accountService.deleteById(ann.getId()));
        assertNull(accountService.getEntityById(ann.getId()));
    }
}
