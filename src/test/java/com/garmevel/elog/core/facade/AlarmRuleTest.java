/*
 * Saves alarm accounts, a group and several alarm rules through the Spring services against the
 * live database, then checks the rules from three sides: the rule service, the facade's recipient
 * lookup and the alarm topology's SyncDataManager. One context and JdbcTemplate are built once for
 * the class and shared by the test, and every name it writes carries a per-run PREFIX so that the
 * class teardown can find and delete only its own rows. The single test runs in a fixed order:
 * accounts, then a group, then an aggregation rule, a real-time rule and a rule with direct
 * accounts, then the synced view, and last the delete by app name.
 */
package com.garmevel.elog.core.facade;

import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.define.AlarmTypeDef;
import com.garmevel.elog.core.api.entity.AlarmAccount;
import com.garmevel.elog.core.api.entity.AlarmAccountGroup;
import com.garmevel.elog.core.api.entity.AlarmRule;
import com.garmevel.elog.core.api.entity.AlarmTimeRule;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;
import com.garmevel.elog.core.api.service.AlarmAccountService;
import com.garmevel.elog.core.api.service.AlarmRuleService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import sync.SyncDataManager;

/**
 * Against MariaDB elog: a rule saved with its time rules and groups, read back by the services
 * and by the alarm topology's SyncDataManager.
 */
public class AlarmRuleTest {

    private static AnnotationConfigApplicationContext context;

    private static JdbcTemplate jdbc;

    /**
     * Eight characters of a freshly generated id make every run's names distinct, so the
     * teardown's LIKE 'rule-........-%' matches only rows from this run.
     */
    private static final String PREFIX = "rule-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() {
        // Child rows go first because they are found through alarm_rule ids; once the rules are
        // gone these subqueries match nothing and the child rows would stay behind.
        jdbc.update("DELETE FROM alarm_time_rule WHERE alarmRuleId IN (SELECT id FROM alarm_rule WHERE appName LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_rule_to_group WHERE ruleId IN (SELECT id FROM alarm_rule WHERE appName LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_rule WHERE appName LIKE ?", PREFIX + "%");
        // The same ordering holds for groups: membership links are found by group name, so they
        // are removed before the groups themselves.
        jdbc.update("DELETE FROM alarm_account_to_group WHERE groupId IN (SELECT id FROM alarm_account_group WHERE name LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account_group WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account WHERE accountName LIKE ?", PREFIX + "%");
        // Closed last because jdbc runs on the context's DataSource.
        context.close();
    }

    /**
     * Saves at once, because callers need the id that save assigns to the account. Only
     * accountName carries PREFIX, which is the column the teardown matches on.
     */
    private static AlarmAccount account(String name, String tel) {
        AlarmAccount account = new AlarmAccount();
        account.setAccountName(PREFIX + name);
        account.setRtx(name + "-rtx");
        account.setEmail(name + "@example.org");
        account.setWeixin(name + "-wx");
        account.setTel(tel);
        context.getBean(AlarmAccountService.class).save(account);
        return account;
    }

    /**
     * Builds an unsaved time rule; it reaches the database only inside a rule's list passed to
     * saveAlarmRule.
     */
    private static AlarmTimeRule timeRule(int threshold, int seconds) {
        AlarmTimeRule timeRule = new AlarmTimeRule();
        timeRule.setAlarmTriggerThreshold(threshold);
        timeRule.setAlarmTriggerThresholdTime(seconds);
        return timeRule;
    }

    @Test
    public void ruleWithTimeRulesAndGroupsReachesTheTopology() {
        AlarmBizServiceFacade facade = context.getBean(AlarmBizServiceFacade.class);
        AlarmRuleService ruleService = context.getBean(AlarmRuleService.class);
        String appName = PREFIX + "order";

        AlarmAccount ann = account("ann", "13800000001");
        // bob has no phone number, so he is expected in the rtx, email and weixin lists but not in
        // the voice or sms lists.
        AlarmAccount bob = account("bob", null);
        AlarmAccountGroup group = new AlarmAccountGroup();
        group.setName(PREFIX + "ops");
        context.getBean(AlarmAccountGroupOptService.class).save(group, Lists.newArrayList(ann.getId(), bob.getId()));

        AlarmRule rule = new AlarmRule();
        rule.setAppName(appName);
        rule.setAlarmName(".*OutOfMemoryError.*");
        rule.setAlarmType(AlarmTypeDef.AGGREGATION);
        rule.setAlarmTimeRuleList(Lists.newArrayList(timeRule(5, 60), timeRule(20, 600)));
        // A null account list with one group id, so every recipient below comes through the group.
        facade.saveAlarmRule(rule, null, Lists.newArrayList(group.getId()));

        AlarmRule stored = ruleService.getEntityById(rule.getId());
        assertEquals(AlarmTypeDef.AGGREGATION, stored.getAlarmType());
        assertEquals(2, stored.getAlarmTimeRuleList().size());
        // The time rules come back in the order they were saved: (5, 60) first, (20, 600) second.
        assertEquals(5, stored.getAlarmTimeRuleList().get(0).getAlarmTriggerThreshold());
        assertEquals(600, stored.getAlarmTimeRuleList().get(1).getAlarmTriggerThresholdTime());

        // Recipients are keyed by channel. Each list follows member order, ann then bob, and a
        // member with no phone adds nothing to voice or sms.
        Map<String, List<String>> recipients = facade.getAlarmRecipients(rule.getId());
        assertEquals(Lists.newArrayList("ann-rtx", "bob-rtx"), recipients.get("rtx"));
        assertEquals(Lists.newArrayList("ann@example.org", "bob@example.org"), recipients.get("email"));
        assertEquals(Lists.newArrayList("ann-wx", "bob-wx"), recipients.get("weixin"));
        assertEquals(Lists.newArrayList("13800000001"), recipients.get("voice"));
        assertEquals(Lists.newArrayList("13800000001"), recipients.get("sms"));

        AlarmRule realTime = new AlarmRule();
        realTime.setAppName(appName);
        realTime.setAlarmName(".*NullPointerException.*");
        realTime.setAlarmType(AlarmTypeDef.REAL_TIME);
        realTime.setAlarmTimeRuleList(Lists.newArrayList(timeRule(1, 1)));
        facade.saveAlarmRule(realTime, null, Lists.newArrayList());
        // The real-time rule was given one time rule, yet the test expects it to be stored with
        // none.
        assertTrue(ruleService.getEntityById(realTime.getId()).getAlarmTimeRuleList().isEmpty());
        // Both rules share appName, so the lookup by app finds 2.
        assertEquals(2, ruleService.getAlarmRulesByAppName(appName).size());
        // Only the aggregation rule is linked to the group; the real-time rule was saved with an
        // empty group list.
        assertEquals(1, ruleService.getUsedAlarmRule(group.getId()).size());

        // accounts chosen for a rule are its recipients too
        AlarmRule direct = new AlarmRule();
        direct.setAppName(appName + "-direct");
        direct.setAlarmName("x");
        direct.setAlarmType(AlarmTypeDef.REAL_TIME);
        // Here the account is given directly and no group is given, so bob reaches the recipients
        // without any group.
        facade.saveAlarmRule(direct, Lists.newArrayList(bob.getId()), Lists.newArrayList());
        assertEquals(Lists.newArrayList("bob-rtx"), facade.getAlarmRecipients(direct.getId()).get("rtx"));
        ruleService.deleteAlarmByAppName(appName + "-direct");
        // After the delete by app name the rtx list is still present but empty, so the rule's
        // account links go with the rule.
        assertTrue(facade.getAlarmRecipients(direct.getId()).get("rtx").isEmpty());

        // the alarm topology reads the same rows
        List<com.garmevel.elog.common.entity.AlarmRule> synced = new SyncDataManager(ConfigReader.instance).syncAlarmRules().get(appName);
        assertEquals(2, synced.size());
        for (com.garmevel.elog.common.entity.AlarmRule syncedRule : synced) {
            if (syncedRule.getId().equals(rule.getId())) {
                assertTrue(syncedRule.isAggregateTrigger());
                assertEquals(".*OutOfMemoryError.*", syncedRule.getAlarmName());
                // The thresholds are compared as a set, so their order in the synced list is not
                // checked.
                assertEquals(Sets.newHashSet(5, 20), syncedRule.getAlarmTimeRuleList().stream()
                        .map(t -> t.getAlarmTriggerThreshold()).collect(Collectors.toSet()));
            } else {
                assertEquals(realTime.getId(), syncedRule.getId());
                assertEquals("REAL_TIME", syncedRule.getAlarmType());
                // In the synced view a real-time rule has a null time-rule list, while the service
                // returned an empty one.
                assertNull(syncedRule.getAlarmTimeRuleList());
            }
        }

        // an app leaving takes its rules, time rules and group links along
        ruleService.deleteAlarmByAppName(appName);
        assertTrue(ruleService.getAlarmRulesByAppName(appName).isEmpty());
        // Counted with plain SQL because the rule service can no longer return the deleted rule.
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM alarm_time_rule WHERE alarmRuleId = ?", Integer.class, rule.getId()));
        assertTrue(facade.getAlarmRecipients(rule.getId()).get("rtx").isEmpty());
    }
}
