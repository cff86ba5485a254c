/*
 * Tests registration and login, salted password storage, paging of users by a name prefix, the
 * role-based choice of PermissionManageFacade.permit, and replacement of a user's domain mappings.
 * Three users are registered under the run's prefix. stop deletes their domain mappings before the
 * users, because the mapping rows are found through a subquery on user names.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.entity.User;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.User2DomainService;
import com.garmevel.elog.core.api.service.UserService;
import com.garmevel.elog.core.api.util.MD5Util;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.core.facade.PermissionManageFacade;
import com.google.common.collect.Lists;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/**
 * Against MariaDB elog (schema.sql loaded): register, login, paging, permit, user domains.
 */
public class UserPermissionTest {

    private static AnnotationConfigApplicationContext context;

    private static final String PREFIX = "user-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
    }

    @AfterClass
    public static void stop() {
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        jdbc.update("DELETE FROM user_to_domain WHERE userId IN (SELECT id FROM user WHERE username LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM user WHERE username LIKE ?", PREFIX + "%");
        context.close();
    }

    /**
     * Builds an unsaved user with a prefixed name; a null role is left for register to fill, and
     * login then shows "user".
     */
    private static User user(String name, String password, String role) {
        User user = new User();
        user.setUsername(PREFIX + name);
        user.setPassword(password);
        user.setRole(role);
        return user;
    }

    @Test
    public void registeredUserLogsInAndGetsItsBranchOfPermit() {
        UserService userService = context.getBean(UserService.class);
        userService.register(user("alice", "s3cret", null));
        userService.register(user("root", "adm1n", "administrator"));

        // Login returns the stored user, whose id is used later for the permit check and the
        // domain mappings.
        User alice = userService.login(user("alice", "s3cret", null));
        assertEquals("user", alice.getRole());
        try {
            // A wrong password must end in an ElogBizException.
            userService.login(user("alice", "wrong", null));
            fail("a wrong password logged in");
        } catch (ElogBizException expected) {
        }
        // the password is stored salted: the same password gives another hash, and neither is its MD5
        userService.register(user("zoe", "s3cret", null));
        String alicePassword = userService.getUserByUsername(PREFIX + "alice").getPassword();
        assertNotEquals(alicePassword, userService.getUserByUsername(PREFIX + "zoe").getPassword());
        assertNotEquals(MD5Util.hashString("s3cret"), alicePassword);
        // an expired session's empty user id is the business error of a login timeout
        try {
            userService.getUserByUserId("");
            fail("an empty user id passed");
        } catch (ElogBizException expected) {
            assertEquals("login timeout", expected.getMessage());
        }

        // one user per page, the total of both
        assertEquals(1, userService.getUserListByPaging(PREFIX, 1, 0).size());
        assertEquals(PREFIX + "root", userService.getUserListByPaging(PREFIX, 1, 1).get(0).getUsername());
        // The count covers all three prefixed users, the third included, whatever limit and offset
        // are passed.
        assertEquals(3, userService.getUserCountByPaging(PREFIX, 1, 0));

        PermissionManageFacade facade = context.getBean(PermissionManageFacade.class);
        String rootId = userService.getUserByUsername(PREFIX + "root").getId();
        // permit takes the second supplier for the user registered with role "administrator" and
        // the first for the user with the default role.
        assertEquals("admin", facade.permit(rootId, () -> "user", () -> "admin"));
        assertEquals("user", facade.permit(alice.getId(), () -> "user", () -> "admin"));

        User2DomainService user2DomainService = context.getBean(User2DomainService.class);
        user2DomainService.createUserDomainMapping(alice.getId(), Lists.newArrayList("d1", "d2"));
        // A second mapping call replaces the first, so only "d3" remains and the list has one
        // entry.
        user2DomainService.createUserDomainMapping(alice.getId(), Lists.newArrayList("d3"));
        assertEquals("d3", user2DomainService.selectByUserId(alice.getId()).get(0).getDomainId());
        assertEquals(1, user2DomainService.selectByUserId(alice.getId()).size());
    }
}
