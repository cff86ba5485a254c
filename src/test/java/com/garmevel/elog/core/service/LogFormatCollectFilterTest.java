/*
 * Saves log formats with their fields, collect configs and filter rules against the live database,
 * then reads them back through the services and through SyncDataManager, which is how the
 * topologies read them. One Spring context and JdbcTemplate are shared by the three tests. Each
 * name carries a per-run PREFIX so the teardown can delete every table's leftovers by LIKE. The
 * tests also check the guards: duplicate field keys are refused, a format still in use cannot be
 * deleted, and users see only collect configs in their own domains.
 */
package com.garmevel.elog.core.service;

import biz.evvelor.BizFilterInterface;
import biz.evvelor.BizLogFilterFactory;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.define.LogModeDef;
import com.garmevel.elog.common.entity.CommonLogFormatHolder;
import com.garmevel.elog.core.api.entity.BizAppDomain;
import com.garmevel.elog.core.api.entity.BizApplication;
import com.garmevel.elog.core.api.entity.BizLogFilterRule;
import com.garmevel.elog.core.api.entity.LogCollectConfig;
import com.garmevel.elog.core.api.entity.LogFormat;
import com.garmevel.elog.core.api.entity.LogFormatField;
import com.garmevel.elog.core.api.entity.User;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.BizAppDomainService;
import com.garmevel.elog.core.api.service.BizApplicationService;
import com.garmevel.elog.core.api.service.BizLogFilterRuleService;
import com.garmevel.elog.core.api.service.LogCollectConfigService;
import com.garmevel.elog.core.api.service.LogFormatFieldService;
import com.garmevel.elog.core.api.service.LogFormatService;
import com.garmevel.elog.core.api.service.User2DomainService;
import com.garmevel.elog.core.api.service.UserService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.google.common.collect.Lists;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.util.List;

import sync.SyncDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Against MariaDB elog (schema.sql loaded): formats with fields, collect configs, filter rules,
 * read back the way the topologies read them.
 */
public class LogFormatCollectFilterTest {

    private static AnnotationConfigApplicationContext context;

    private static JdbcTemplate jdbc;

    /**
     * A random per-run prefix keeps names unique across runs and lets the teardown match only this
     * class's rows.
     */
    private static final String PREFIX = "format-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() {
        // Field rows are found through the format names, so they go before log_format.
        jdbc.update("DELETE FROM log_format_field WHERE logFormatId IN (SELECT id FROM log_format WHERE name LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM log_format WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM log_collect_config WHERE appName LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM biz_log_filter_rule WHERE appName LIKE ?", PREFIX + "%");
        // Mappings are found through the user ids, so they go before user.
        jdbc.update("DELETE FROM user_to_domain WHERE userId IN (SELECT id FROM user WHERE username LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM user WHERE username LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM biz_application WHERE appName LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM biz_app_domain WHERE name LIKE ?", PREFIX + "%");
        context.close();
    }

    /**
     * sortNum gives the field's position; the tests read fields back in this order.
     */
    private static LogFormatField field(String key, String type, String fragment, int sortNum) {
        LogFormatField field = new LogFormatField();
        field.setFieldKey(key);
        field.setFieldType(type);
        field.setLogFragment(fragment);
        field.setSortNum(sortNum);
        return field;
    }

    /**
     * The topic is set to the app name. A null logFormatId is also accepted when the config is
     * used only for listing.
     */
    private static LogCollectConfig collectConfig(String appName, String logFormatId) {
        LogCollectConfig config = new LogCollectConfig();
        config.setAppName(appName);
        config.setTopic(appName);
        config.setLogFormatId(logFormatId);
        config.setAvailable(true);
        return config;
    }

    @Test
    public void formatSavedWithFieldsIsReadBySyncAndGuarded() {
        LogFormatService formatService = context.getBean(LogFormatService.class);
        LogCollectConfigService collectService = context.getBean(LogCollectConfigService.class);
        String appName = PREFIX + "order";

        LogFormat format = new LogFormat();
        format.setName(PREFIX + "fmt");
        format.setLogMode(LogModeDef.REGEX);
        // Three capture groups, matching the three fields saved below.
        format.setRegularExp("^(\\S+ \\S+) (\\w+) (.*)$");
        format.setTimeField("time");
        format.setTimeFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone("+08:00");
        formatService.save(format, Lists.newArrayList(field("time", "date", "2020-01-02 03:04:05", 0),
                field("level", "string", "INFO", 1), field("msg", "string", "paid", 2)));
        LogCollectConfig config = collectConfig(appName, format.getId());
        collectService.save(config);

        // The collect config ties the app name to the format id, and the sync step builds one
        // holder per app name from that link.
        CommonLogFormatHolder holder = new SyncDataManager(ConfigReader.instance).syncLogFormat().get(appName);
        assertEquals("^(\\S+ \\S+) (\\w+) (.*)$", holder.getRegularExp());
        assertEquals(LogModeDef.REGEX, holder.getLogMode());
        assertEquals("time", holder.getTimeField());
        assertEquals(3, holder.getFieldMap().size());
        // Entries 0, 1 and 2 hold the fields in their sortNum order: time, level, msg.
        assertEquals("time", holder.getFieldMap().get(0).getFieldKey());
        assertEquals("level", holder.getFieldMap().get(1).getFieldKey());
        assertEquals("msg", holder.getFieldMap().get(2).getFieldKey());
        // The time zone is found from the app name, through its collect config.
        assertEquals("+08:00", formatService.getTimeZone(appName));
        assertEquals("msg", context.getBean(LogFormatFieldService.class).getColumns(appName).get(2).getFieldKey());

        LogFormat twice = new LogFormat();
        twice.setName(PREFIX + "dup");
        twice.setLogMode(LogModeDef.REGEX);
        // With the collect time used and no time field, two fields with key "a" are still refused.
        twice.setUseCollectTime(true);
        try {
            formatService.save(twice, Lists.newArrayList(field("a", "string", "x", 0), field("a", "string", "y", 1)));
            fail("two fields of one key were saved");
        } catch (ElogBizException expected) {
        }
        // a repeated key after the time field is refused too
        twice.setUseCollectTime(false);
        twice.setTimeField("time");
        twice.setTimeFormat("yyyy-MM-dd HH:mm:ss");
        twice.setTimeZone("+08:00");
        try {
            formatService.save(twice, Lists.newArrayList(field("time", "date", "2020-01-02 03:04:05", 0),
                    field("level", "string", "INFO", 1), field("level", "string", "WARN", 2)));
            fail("two fields of one key after the time field were saved");
        } catch (ElogBizException expected) {
            // The message names the repeated key, level.
            assertEquals("重复的字段 level", expected.getMessage());
        }
        // Neither refused save left a log_format row behind.
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM log_format WHERE name = ?", Integer.class, PREFIX + "dup"));

        try {
            // The collect config still points at this format, so the delete is refused and the
            // format stays.
            formatService.deleteById(format.getId());
            fail("a format in use was deleted");
        } catch (ElogBizException expected) {
        }
        assertNotNull(formatService.getEntityById(format.getId()));
        // Once its only collect config is gone, the format can be deleted, removing 1 row.
        assertEquals(1, collectService.deleteById(config.getId()));
        assertEquals(1, formatService.deleteById(format.getId()));
        // Field rows are removed here by format id, because the teardown finds fields through
        // format names and the format row no longer exists.
        jdbc.update("DELETE FROM log_format_field WHERE logFormatId = ?", format.getId());
    }

    @Test
    public void collectConfigIsListedForUsersOfItsAppDomainOnly() {
        BizAppDomain domain = new BizAppDomain();
        domain.setName(PREFIX + "pay");
        context.getBean(BizAppDomainService.class).save(domain);
        BizApplication app = new BizApplication();
        app.setAppName(PREFIX + "pay-api");
        app.setDomain(domain.getId());
        context.getBean(BizApplicationService.class).saveBizApp(app);
        LogCollectConfigService collectService = context.getBean(LogCollectConfigService.class);
        // This config has no format; only its app name and domain matter for the listing checks.
        collectService.save(collectConfig(app.getAppName(), null));

        UserService userService = context.getBean(UserService.class);
        User member = new User();
        member.setUsername(PREFIX + "member");
        member.setPassword("pw");
        userService.register(member);
        User other = new User();
        other.setUsername(PREFIX + "other");
        other.setPassword("pw");
        userService.register(other);
        // Only member is mapped to the app's domain; other has no mapping.
        context.getBean(User2DomainService.class).createUserDomainMapping(member.getId(), Lists.newArrayList(domain.getId()));

        LogCollectConfig search = new LogCollectConfig();
        // The search app name is just PREFIX, and both the list and the count are expected to find
        // this run's app.
        search.setAppName(PREFIX);
        List<LogCollectConfig> seen = collectService.getLogCollectByPagingWithUserId(member.getId(), 10, 0, search);
        assertEquals(1, seen.size());
        assertEquals(app.getAppName(), seen.get(0).getAppName());
        assertEquals(1, collectService.getLogCollectCountByPagingWithUserId(member.getId(), search));
        // For a user with no domain mapping, both the list and the count are empty.
        assertEquals(0, collectService.getLogCollectByPagingWithUserId(other.getId(), 10, 0, search).size());
        assertEquals(0, collectService.getLogCollectCountByPagingWithUserId(other.getId(), search));
    }

    @Test
    public void savedFilterRuleRoutesMatchingLinesToItsQueue() {
        BizLogFilterRuleService ruleService = context.getBean(BizLogFilterRuleService.class);
        String appName = PREFIX + "gateway";
        BizLogFilterRule rule = new BizLogFilterRule();
        rule.setAppName(appName);
        rule.setExpression("ERROR .*timeout");
        rule.setQueueName(PREFIX + "timeouts");
        ruleService.save(rule);

        // getFilter reads from this shared static map, so the synced rules for the app are put
        // into it first.
        BizLogFilterFactory.appNameFilterMap.put(appName,
                new SyncDataManager(ConfigReader.instance).syncBizLogFilter().get(appName));
        List<BizFilterInterface> filters = BizLogFilterFactory.getFilter(appName, null);
        assertEquals(1, filters.size());
        // match returns the rule's queue name when the line fits the expression, and null when it
        // does not.
        assertEquals(PREFIX + "timeouts", filters.get(0).match("2020-01-02 ERROR upstream read timeout"));
        assertNull(filters.get(0).match("2020-01-02 INFO upstream ok"));
        // Removed so that the static map does not carry this app into other tests.
        BizLogFilterFactory.appNameFilterMap.remove(appName);

        // deleteByAppName removes the one rule saved for this app.
        assertEquals(1, ruleService.deleteByAppName(appName));
    }
}
