/*
 * Two tests of the alarm path. The first starts the AlarmGateway stub, a Spring context from
 * ElogCoreConfig and a JdbcTemplate on its DataSource. It seeds accounts and groups under a
 * generated id prefix and writes three events. Then it checks the single form posted for the event
 * whose groups have accounts. The second drives AlarmEventHandler directly with a blocking
 * service, to check that 509 events arriving while processing is held are all handled with their
 * own ids.
 */
package com.garmevel.elog.alarm;

import com.garmevel.elog.alarm.cms.CmsAlarmServiceImpl;
import com.garmevel.elog.alarm.disruptor.AlarmEventHandler;
import com.garmevel.elog.core.api.bean.AlarmEvent;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;
import com.garmevel.elog.core.api.service.AlarmServer;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.AlarmGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The alarm server: an AlarmEvent written to the server of AlarmStarter goes through the disruptor to
 * CmsAlarmServiceImpl, which posts one form to cms.requestUrl (the AlarmGateway stand-in, port 8088).
 */
public class AlarmStarterTest {

    /**
     * Every row id, address and record id starts with this prefix, so cleanup deletes only this
     * run's rows and posts are matched only to this run's events.
     */
    private static final String PREFIX = "alarm-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    private static AnnotationConfigApplicationContext context;

    private static JdbcTemplate jdbc;

    /**
     * The stub appends to this list from its server threads; the test reads it only while
     * synchronized on it.
     */
    private static List<AlarmGateway.Post> posts;

    @BeforeClass
    public static void start() throws Exception {
        // Started first so it already listens when the alarm server posts.
        posts = AlarmGateway.start(8088);
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() {
        AlarmStarter.stop();
        // stop() leaves the dead server in place; clear it so a later start in this JVM makes a new one
        AlarmStarter.instance = null;
        // Links are deleted first, then groups, then accounts, so no link row is left pointing at
        // a removed group or account.
        jdbc.update("DELETE FROM alarm_account_to_group WHERE id LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account_group WHERE id LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account WHERE id LIKE ?", PREFIX + "%");
        // Closed last because jdbc uses the context's DataSource.
        context.close();
    }

    @Test
    public void alarmEventIsPostedToCmsWithTheAccountsOfItsGroups() throws Exception {
        // group 1: an account with rtx and weixin; group 2: one with weixin only; group 3: no accounts
        addAccount("a1", "rtx-" + PREFIX + "a1", "wx-" + PREFIX + "a1", "g1");
        // a2 has no rtx, so it should add only a weixin entry.
        addAccount("a2", null, "wx-" + PREFIX + "a2", "g2");
        // g3 gets no account link, so an event naming only g3 has nobody to alarm.
        jdbc.update("INSERT INTO alarm_account_group (id, name) VALUES (?, ?)", PREFIX + "g3", PREFIX + "g3");

        // The server works asynchronously, so the test polls for posts instead of checking right
        // after writeAlarm.
        AlarmServer server = AlarmStarter.start(context.getBean(AlarmAccountGroupOptService.class));
        // r0 has no group ids and r1 names only the empty g3; neither should produce a post.
        server.writeAlarm(event(PREFIX + "r0", null));
        server.writeAlarm(event(PREFIX + "r1", PREFIX + "g3"));
        server.writeAlarm(event(PREFIX + "r2", PREFIX + "g1," + PREFIX + "g2"));

        // awaitPost waits up to about 10 seconds, 100 polls of 100 ms, for the r2 post.
        Map<String, String> form = awaitPost(PREFIX + "r2");
        assertEquals("/cms/send", postsOf(PREFIX + "r2").get(0).path);
        assertEquals("elog", form.get("account"));
        assertEquals("elog", form.get("password"));
        assertEquals("elog-api-key", form.get("api_key"));
        // The event title carries $ENV; the posted title must have it replaced by dev.
        String title = "日志系统告警（查询告警）（dev）";
        assertEquals(title, form.get("data[0][title]"));
        // The posted content is the title, a newline, and then the event's content unchanged.
        assertEquals(title + "\n应用名称：" + PREFIX + "app \n", form.get("data[0][content]"));
        // Entries are numbered across accounts: a1 gives data[0] for rtx and data[1] for weixin,
        // a2 gives data[2] for weixin only, and data[3] must not exist.
        assertEquals("rtx", form.get("data[0][channel]"));
        assertEquals("rtx-" + PREFIX + "a1", form.get("data[0][to]"));
        assertEquals("weixin", form.get("data[1][channel]"));
        assertEquals("wx-" + PREFIX + "a1", form.get("data[1][to]"));
        assertEquals("weixin", form.get("data[2][channel]"));
        assertEquals("wx-" + PREFIX + "a2", form.get("data[2][to]"));
        assertTrue(!form.containsKey("data[3][to]"));

        // no groups, or groups without accounts: nothing is posted
        Thread.sleep(1000);
        // One second later r2 must still have exactly one post, so the event was sent only once.
        assertEquals(1, postsOf(PREFIX + "r2").size());
        assertTrue(postsOf(PREFIX + "r0").isEmpty());
        assertTrue(postsOf(PREFIX + "r1").isEmpty());
    }

    @Test
    public void handlerKeepsEachEventAndTakesABurstPastItsPool() throws Exception {
        // Released by the helper thread after one second, so every process call blocks until then
        // and the events pile up in the handler.
        CountDownLatch release = new CountDownLatch(1);
        List<String> processed = new CopyOnWriteArrayList<>();
        // process is overridden, so nothing is posted; it blocks on release and then records the
        // event's id.
        AlarmEventHandler handler = new AlarmEventHandler(new CmsAlarmServiceImpl(null) {
            @Override
            public void process(AlarmEvent alarmEvent) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                processed.add(alarmEvent.getAlarmRecordId());
            }
        });
        // one reused slot, as the ring reuses it; 8 busy threads and 500 queued, then one more
        AlarmEvent slot = new AlarmEvent();
        new Thread(() -> {
            Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            release.countDown();
        }).start();
        // 509 = 8 running + 500 queued + 1 more. The slot's id is overwritten before each onEvent,
        // so the handler must take the id at call time.
        for (int i = 0; i < 509; i++) {
            slot.setAlarmRecordId("e" + i);
            handler.onEvent(slot, i, true);
        }
        // Waits up to 10 seconds for all 509 events to be processed.
        for (int i = 0; i < 100 && processed.size() < 509; i++) {
            Thread.sleep(100);
        }
        // 509 distinct ids means that each of e0 to e508 was processed, with none lost and none
        // read after the slot changed.
        assertEquals(509, Sets.newHashSet(processed).size());
    }

    /**
     * Inserts the account, a group named after groupId, and the link between them; the link id
     * joins the account and group ids.
     */
    private static void addAccount(String id, String rtx, String weixin, String groupId) {
        jdbc.update("INSERT INTO alarm_account (id, accountName, rtx, weixin) VALUES (?, ?, ?, ?)",
                PREFIX + id, PREFIX + id, rtx, weixin);
        jdbc.update("INSERT INTO alarm_account_group (id, name) VALUES (?, ?)", PREFIX + groupId, PREFIX + groupId);
        jdbc.update("INSERT INTO alarm_account_to_group (id, accountId, groupId) VALUES (?, ?, ?)",
                PREFIX + id + groupId, PREFIX + id, PREFIX + groupId);
    }

    /**
     * groupIds is a comma-separated list of group ids, or null for none, as the calls in the first
     * test use it.
     */
    private static AlarmEvent event(String alarmRecordId, String groupIds) {
        AlarmEvent event = new AlarmEvent();
        event.setTitle("日志系统告警（查询告警）（$ENV）");
        event.setContent("应用名称：" + PREFIX + "app \n");
        event.setAlarmRecordId(alarmRecordId);
        event.setGroupIds(groupIds);
        return event;
    }

    private static List<AlarmGateway.Post> postsOf(String alarmRecordId) {
        // Filters into a new list while holding the lock on posts, so callers get a copy that
        // later posts do not change.
        synchronized (posts) {
            return posts.stream().filter(p -> alarmRecordId.equals(p.fields.get("alarmRecordId")))
                    .collect(Collectors.toList());
        }
    }

    private static Map<String, String> awaitPost(String alarmRecordId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<AlarmGateway.Post> found = postsOf(alarmRecordId);
            if (!found.isEmpty()) {
                return found.get(0).fields;
            }
            Thread.sleep(100);
        }
        // The message lists every post that did arrive, to show what was received instead.
        throw new AssertionError("no POST for " + alarmRecordId + " in " + posts);
    }
}
