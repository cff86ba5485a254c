/*
 * Checks agent configuration kept in ZooKeeper, and the agent host and error-log tables kept in
 * the database. An in-process ZooKeeper test server is started on the fixed port 2181 before the
 * Spring context is built, and stopped only after the context is closed. The first test saves an
 * app's config, reads the node back with its own Curator client, replaces the config and deletes
 * it. The second test saves, updates, lists and deletes host rows and error-log rows.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.bean.IpHostMappingBean;
import com.garmevel.elog.core.api.entity.BizAppDomain;
import com.garmevel.elog.core.api.entity.BizApplication;
import com.garmevel.elog.core.api.entity.FlumeErrorLog;
import com.garmevel.elog.core.api.entity.FlumeMonitorBean;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.BizAppDomainService;
import com.garmevel.elog.core.api.service.FlumeErrorLogService;
import com.garmevel.elog.core.api.service.FlumeMonitorService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Agent configs in a real ZooKeeper (curator-test on zookeeper.url 127.0.0.1:2181), the agent
 * hosts and the agent error logs in MariaDB elog.
 */
public class FlumeAgentTest {

    /**
     * A random per-run prefix keeps app, domain and host names unique across runs.
     */
    private static final String PREFIX = "flume-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    private static TestingServer zookeeper;

    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        // The second argument starts the server at once, before the context that connects to it is
        // created.
        zookeeper = new TestingServer(2181, true);
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The context closes before the server so that its client can disconnect while the server
        // is still up.
        context.close();
        zookeeper.close();
    }

    @Test
    public void agentConfigIsWrittenToZooKeeperAndDeleted() throws Exception {
        BizAppDomainService domainService = context.getBean(BizAppDomainService.class);
        BizAppDomain domain = new BizAppDomain();
        domain.setName(PREFIX + "pay");
        domainService.save(domain);
        BizApplication app = new BizApplication();
        app.setAppName(PREFIX + "order");
        app.setDomain(domain.getId());
        // Two comma-separated paths are expected to become two tail directories, dir0 and dir1.
        app.setLogFilePath("/var/log/order,/var/log/order-job");
        String node = "/flume/agent/" + app.getAppName();

        FlumeConfigManager manager = context.getBean(FlumeConfigManager.class);
        // A separate client reads the node the manager writes. try-with-resources closes it even
        // when an assertion fails.
        try (CuratorFramework zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            zk.start();
            manager.saveFlumeConfig(app);
            String config = new String(zk.getData().forPath(node), StandardCharsets.UTF_8);
            String source = app.getAppName() + ".sources.tailDir.watchDirs";
            // The whole config text is the failure message, so a mismatch shows what was written.
            assertTrue(config, config.contains(source + " = dir0;dir1"));
            // "/var/log/order" is also the start of dir1's path, so the line separator pins the
            // match to the end of dir0's line.
            assertTrue(config.contains(source + ".dir0.path = /var/log/order" + System.lineSeparator()));
            assertTrue(config.contains(source + ".dir1.path = /var/log/order-job"));
            // The domain is given by id but written by name, so the manager has to resolve it.
            assertTrue(config.contains(source + ".dir1.domain = " + PREFIX + "pay"));
            assertTrue(config.contains(app.getAppName() + ".sinks.kafkaSink.kafka.topic = " + app.getAppName()));
            // No ${...} placeholder may be left unfilled in the written text.
            assertTrue(!config.contains("${"));

            // a second save replaces the node's text
            app.setLogFilePath("/data/logs");
            manager.saveFlumeConfig(app);
            config = new String(zk.getData().forPath(node), StandardCharsets.UTF_8);
            // With one path only dir0 remains, and the line ends right there, so no dir1 and no
            // old text is left.
            assertTrue(config.contains(source + " = dir0" + System.lineSeparator()));
            assertTrue(!config.contains("/var/log/order"));

            manager.deleteFlumeConfig(app);
            assertNull(zk.checkExists().forPath(node));
            try {
                // A second delete of a node that no longer exists is refused with
                // ElogBizException.
                manager.deleteFlumeConfig(app);
                fail("a missing node was deleted");
            } catch (ElogBizException expected) {
            }
        } finally {
            // The app was never saved to the database, so the domain is the only row to remove.
            domainService.deleteById(domain.getId());
        }
    }

    @Test
    public void agentHostsAreListedByAppAndDomain() {
        FlumeMonitorService service = context.getBean(FlumeMonitorService.class);
        FlumeMonitorBean host = new FlumeMonitorBean();
        host.setAppName(PREFIX + "order");
        host.setDomain(PREFIX + "pay");
        host.setIp("10.0.0.1");
        host.setHostName("h1");
        // save reports one affected row.
        assertEquals(1, service.save(host));
        try {
            List<IpHostMappingBean> ips = service.getIpListByAppAndDomainName(PREFIX + "order", "");
            // The label is built as "hostName(ip)". The comparison relies on IpHostMappingBean's
            // equality of both values.
            assertEquals(Collections.singletonList(new IpHostMappingBean("10.0.0.1", "h1(10.0.0.1)")), ips);
            // An empty string leaves that filter unused, so the host is found by domain alone.
            assertEquals(ips, service.getIpListByAppAndDomainName("", PREFIX + "pay"));
            // When both filters are given, both must match, and here the domain does not.
            assertTrue(service.getIpListByAppAndDomainName(PREFIX + "order", PREFIX + "other").isEmpty());

            host.setHostName("h2");
            // The host now has an id, so this save updates the row: one row changes and the new
            // hostName is read back.
            assertEquals(1, service.save(host));
            assertEquals("h2", service.getEntityById(host.getId()).getHostName());
            FlumeMonitorBean filter = new FlumeMonitorBean();
            filter.setAppName(PREFIX + "order");
            assertEquals(1, service.getCountByPaging(filter));
            assertEquals(host.getId(), service.getEntityByPaging(10, 0, filter).get(0).getId());
        } finally {
            // Deleting in finally removes the row even when a check above fails.
            assertEquals(1, service.deleteById(host.getId()));
        }
        assertNull(service.getEntityById(host.getId()));

        FlumeErrorLogService errors = context.getBean(FlumeErrorLogService.class);
        FlumeErrorLog error = new FlumeErrorLog();
        error.setAppName(PREFIX + "order");
        error.setIp("10.0.0.1");
        error.setErrorMsg("tail failed");
        error.setCreateTime(new Date());
        assertEquals(1, errors.save(error));
        error.setErrorMsg("tail failed twice");
        // The second save updates the same row, so the count below stays 1 and the newer message
        // is the one read back.
        assertEquals(1, errors.save(error));
        FlumeErrorLog filter = new FlumeErrorLog();
        filter.setAppName(PREFIX + "order");
        assertEquals(1, errors.getCountByPaging(filter));
        assertEquals("tail failed twice", errors.getEntityByPaging(10, 0, filter).get(0).getErrorMsg());
        assertEquals(1, errors.deleteById(error.getId()));
        assertNull(errors.getEntityById(error.getId()));
    }
}
