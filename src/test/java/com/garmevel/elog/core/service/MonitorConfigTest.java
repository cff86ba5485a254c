/*
 * Exercises three persistence services against a live database through one Spring context built
 * from ElogCoreConfig. Monitor configs, OS builtin metrics and RMS alarm configs each go through
 * an insert, an update by a second save, a lookup, a paged filter and a delete. The context is
 * opened once before the class and closed after it, so the test shares its beans with no other
 * class. A random prefix on every name keeps this run's rows apart from other rows, and the count
 * assertions rely on that.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.entity.MonitorConfig;
import com.garmevel.elog.core.api.entity.OSBuiltinMetrics;
import com.garmevel.elog.core.api.entity.RMSAlarmConfig;
import com.garmevel.elog.core.api.service.MonitorConfigService;
import com.garmevel.elog.core.api.service.OSBuiltinMetricsService;
import com.garmevel.elog.core.api.service.RMSAlarmConfigService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Against MariaDB elog: monitoring configs, OS builtin metrics and RMS alarm configs.
 */
public class MonitorConfigTest {

    /**
     * The prefix is "monitor-" plus the first eight characters of a generated hex id; every filter
     * below matches on it.
     */
    private static final String PREFIX = "monitor-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void configsAreStoredFoundUpdatedAndDeleted() {
        MonitorConfigService configs = context.getBean(MonitorConfigService.class);
        MonitorConfig config = new MonitorConfig();
        config.setAppName(PREFIX + "order");
        config.setName("cpu");
        config.setContent("cpu.idle < 10");
        // The first save returns one row and must give config an id, because every later lookup
        // uses config.getId(); the second save of the same object is then an update, which the
        // content read back shows.
        assertEquals(1, configs.save(config));
        config.setContent("cpu.idle < 5");
        assertEquals(1, configs.save(config));
        assertEquals("cpu.idle < 5", configs.getEntityById(config.getId()).getContent());
        assertTrue(configs.getAllConfig().stream().anyMatch(c -> c.getId().equals(config.getId())));
        MonitorConfig filter = new MonitorConfig();
        filter.setAppName(PREFIX + "order");
        // The filter sets only appName, and the count of one holds only because the prefixed app
        // name belongs to this run alone.
        assertEquals(1, configs.getCountByPaging(filter));
        assertEquals(config.getId(), configs.getEntityByPaging(10, 0, filter).get(0).getId());
        assertEquals(1, configs.deleteById(config.getId()));
        assertNull(configs.getEntityById(config.getId()));
        // A null id must end in a NullPointerException; a normal return reaches fail, and any
        // other exception fails the test.
        try {
            configs.deleteById(null);
            fail("a null id reached the mapper");
        } catch (NullPointerException expected) {
        }

        OSBuiltinMetricsService metrics = context.getBean(OSBuiltinMetricsService.class);
        OSBuiltinMetrics metric = new OSBuiltinMetrics();
        metric.setMetric(PREFIX + "cpu.idle");
        assertEquals(1, metrics.save(metric));
        metric.setDescription("idle cpu in percent");
        assertEquals(1, metrics.save(metric));
        OSBuiltinMetrics metricFilter = new OSBuiltinMetrics();
        // The filter holds only the prefix while the stored metric continues with "cpu.idle", so
        // the count of one requires the paged query to match metric names partially.
        metricFilter.setMetric(PREFIX);
        assertEquals(1, metrics.getCountByPaging(metricFilter));
        assertEquals("idle cpu in percent", metrics.getEntityByPaging(10, 0, metricFilter).get(0).getDescription());
        assertEquals(1, metrics.deleteById(metric.getId()));
        assertNull(metrics.getEntityById(metric.getId()));

        RMSAlarmConfigService rms = context.getBean(RMSAlarmConfigService.class);
        RMSAlarmConfig alarm = new RMSAlarmConfig();
        alarm.setName(PREFIX + "pay");
        alarm.setRmsProjectCode("P1");
        alarm.setRmsLevel("1");
        assertEquals(1, rms.save(alarm));
        alarm.setRmsLevel("2");
        assertEquals(1, rms.save(alarm));
        RMSAlarmConfig stored = rms.getEntityById(alarm.getId());
        assertEquals("P1", stored.getRmsProjectCode());
        assertEquals("2", stored.getRmsLevel());
        // The membership check needs the list element and the entity read by id to compare equal.
        assertTrue(rms.getAllAlarmConfig().contains(stored));
        RMSAlarmConfig rmsFilter = new RMSAlarmConfig();
        // As with the metric filter, the name filter holds only the prefix, so the count of one
        // depends on a partial match of names.
        rmsFilter.setName(PREFIX);
        assertEquals(1, rms.getCountByPaging(rmsFilter));
        assertEquals(1, rms.deleteById(alarm.getId()));
        assertNull(rms.getEntityById(alarm.getId()));
    }
}
