/*
 * Covers domains and business applications through the services against the live database: saving
 * and looking up an app, refusing a duplicate app name, updating the log paths, showing apps only
 * to users mapped to their domain, and deleting an app together with its rules. One Spring context
 * and JdbcTemplate are shared per class. All names carry a per-run PREFIX so the teardown can
 * remove leftovers by LIKE, including rule rows in case the app delete fails to remove them.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.common.define.LanguageDef;
import com.garmevel.elog.core.api.entity.BizAppDomain;
import com.garmevel.elog.core.api.entity.BizApplication;
import com.garmevel.elog.core.api.entity.User;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.BizAppDomainService;
import com.garmevel.elog.core.api.service.BizApplicationService;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Against MariaDB elog (schema.sql loaded): domains and applications through the services.
 */
public class BizApplicationTest {

    private static AnnotationConfigApplicationContext context;

    private static JdbcTemplate jdbc;

    /**
     * A random per-run prefix keeps names unique across runs and scopes the teardown to them.
     */
    private static final String PREFIX = "app-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() {
        // Mappings are removed before users because they are found through the user ids.
        jdbc.update("DELETE FROM user_to_domain WHERE userId IN (SELECT id FROM user WHERE username LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM user WHERE username LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM biz_application WHERE appName LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM biz_app_domain WHERE name LIKE ?", PREFIX + "%");
        // These rule rows are normally removed by deleteBizApp; this cleanup covers a run that
        // fails before that point.
        jdbc.update("DELETE FROM alarm_rule WHERE appName LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM biz_log_filter_rule WHERE appName LIKE ?", PREFIX + "%");
        context.close();
    }

    @Test
    public void applicationLivesInItsDomainAndLeavesWithItsRules() {
        BizAppDomainService domainService = context.getBean(BizAppDomainService.class);
        BizApplicationService appService = context.getBean(BizApplicationService.class);
        BizAppDomain domain = new BizAppDomain();
        domain.setName(PREFIX + "pay");
        domainService.save(domain);
        // The lookup by name must return the same row that save just gave an id to.
        assertEquals(domain.getId(), domainService.getDomainByDomainName(PREFIX + "pay").getId());

        String appName = PREFIX + "order";
        BizApplication app = new BizApplication();
        app.setAppName(appName);
        app.setDomain(domain.getId());
        app.setLanguage(LanguageDef.JAVA);
        app.setLogFilePath("/var/log/order");
        appService.saveBizApp(app);
        BizApplication stored = appService.getBizApplicationByAppName(appName);
        assertEquals(app.getId(), stored.getId());
        assertEquals(LanguageDef.JAVA, stored.getLanguage());
        assertEquals(Lists.newArrayList(appName), appService.getAppNamesByDomainId(domain.getId()));
        // The app stores only the domain id; this lookup is expected to join in the domain's name.
        assertEquals(PREFIX + "pay", appService.getBizAppWithDomainNameByAppName(appName).getDomainName());
        // The app's language is JAVA, so the domain's log levels are expected to include the Java
        // ERROR level.
        assertTrue(appService.getLogLevelListByDomainId(domain.getId()).contains(LanguageDef.JavaLogLevelDef.ERROR));

        BizApplication again = new BizApplication();
        again.setAppName(appName);
        try {
            // Only the name is set, and a name that already exists is refused with
            // ElogBizException.
            appService.addNewBizApp(again);
            fail("an app name was added twice");
        } catch (ElogBizException expected) {
        }

        // Several log paths are kept as one comma-separated string.
        stored.setLogFilePath("/var/log/order,/var/log/order-job");
        appService.saveBizApp(stored);
        assertEquals("/var/log/order,/var/log/order-job", appService.getBizAppById(app.getId()).getLogFilePath());

        // a plain user sees the apps of its domains only
        UserService userService = context.getBean(UserService.class);
        User user = new User();
        user.setUsername(PREFIX + "bob");
        user.setPassword("pw");
        userService.register(user);
        // The user is not yet mapped to any domain, so no app is visible even though its name
        // matches PREFIX.
        List<BizApplication> visible = appService.getBizAppByUserId(user.getId(), PREFIX, 10, 0);
        assertTrue(visible.isEmpty());
        // Once the user is mapped to the app's domain, the same query finds the one app, and the
        // count query agrees.
        context.getBean(User2DomainService.class).createUserDomainMapping(user.getId(), Lists.newArrayList(domain.getId()));
        visible = appService.getBizAppByUserId(user.getId(), PREFIX, 10, 0);
        assertEquals(1, visible.size());
        assertEquals(1, appService.getBizAppCountByUserId(user.getId(), PREFIX));

        String ruleId = UUIDHexGenerator.generate();
        // Inserted with plain SQL, and linked to the app only by appName, so that deleteBizApp has
        // to remove them by that name.
        jdbc.update("INSERT INTO alarm_rule (id, appName, alarmName, alarmType) VALUES (?, ?, 'x', 'REAL_TIME')", ruleId, appName);
        jdbc.update("INSERT INTO biz_log_filter_rule (id, appName, expression, queueName) VALUES (?, ?, 'x', 'q')",
                UUIDHexGenerator.generate(), appName);
        appService.deleteBizApp(app.getId());
        assertNull(appService.getBizApplicationByAppName(appName));
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM alarm_rule WHERE appName = ?", Integer.class, appName));
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM biz_log_filter_rule WHERE appName = ?", Integer.class, appName));

        // The domain no longer has an app, and deleting it removes 1 row.
        assertEquals(1, domainService.deleteById(domain.getId()));
    }
}
