package com.garmevel.elog.esearch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.define.ComparisonDef;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.bean.CustomCondition;
import com.garmevel.elog.core.api.bean.SearchByIdConditionWrapper;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.esearch.bean.ElogSearchBean;
import com.garmevel.elog.esearch.bean.QueryStringSearchCondition;
import com.garmevel.elog.esearch.bean.SearchBean;
import com.garmevel.elog.esearch.factory.ElogSearchFactory;
import com.garmevel.elog.esearch.search.PortalSearchServiceImpl;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Logs stored through ElogSearchOptService, searched through the services of the Spring
 * configuration against the Elasticsearch node of stubs/elasticsearch.sh.
 */
public class LogSearchTest {

    /**
     * The pattern carries no zone, so the same formatter writes the stored UTC text and the
     * expected +08:00 text.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern(DateUtil.DEFAULT_PATTERN);
    private static final ZoneId ZONE = ZoneId.of("+08:00");
    private static final String APP = "d-search-" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * NOW is the single reference instant for every stored and expected time, with its nanoseconds
     * set to zero.
     */
    private static final ZonedDateTime NOW = ZonedDateTime.now(ZoneId.of("UTC")).withNano(0);

    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void storeLogs() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        context.getBean(ElogIndexTemplateService.class).createDefaultIndexTemplate();
        List<Map<String, Object>> logs = Lists.newArrayList(
                log("1001", "10.0.0.1", 240, "user login ok <b>", "INFO"),
                log("1002", "10.0.0.1", 180, "disk error on sda", "ERROR"),
                log("1003", "10.0.0.2", 120, "network error timeout", "ERROR"),
                log("1004", "10.0.0.1", 60, "disk error again", "WARN"),
                log("1005", "10.0.0.1", 30, "user logout", "INFO"));
        // The result is not checked; the refresh that follows makes all five logs searchable
        // before any test runs.
        context.getBean(ElogSearchOptService.class).addBatchRecords(logs);
        ElogSearchUtil.getClient().admin().indices().prepareRefresh(APP).get();
    }

    @AfterClass
    public static void tearDown() {
        // Only the app's dated elog_ indices are deleted; the default template is left in place.
        context.getBean(ElogSearchOptService.class).deleteIndices("elog_" + APP + "-*");
        context.close();
    }

    /**
     * A larger secondsAgo means an older log: 1001 is 240 seconds old and 1005 is 30.
     */
    private static Map<String, Object> log(String id, String ip, int secondsAgo, String text, String level) {
        Map<String, Object> log = Maps.newHashMap();
        log.put("_es_index", APP);
        log.put("_sortedId", id);
        log.put("_ip", ip);
        log.put("_collectTime", FORMAT.format(NOW.minusSeconds(secondsAgo)));
        log.put("_log", text);
        log.put("level", level);
        return log;
    }

    /**
     * Gives the same instant moved to +08:00, e.g. NOW of 12:00:00 UTC with secondsAgo 60 shows as
     * 19:59:00.
     */
    private static String shown(int secondsAgo) {
        return FORMAT.format(NOW.minusSeconds(secondsAgo).withZoneSameInstant(ZONE));
    }

    /**
     * Keeps the result order, so the assertions check order as well as membership.
     */
    private static List<Object> ids(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("_sortedId")).collect(Collectors.toList());
    }

    private static SearchBean searchBean(String text) {
        SearchBean bean = new SearchBean();
        bean.setSearchString(text);
        bean.setSize(10);
        return bean;
    }

    @Test
    public void searchesThroughTheFactoryService() {
        // The service takes _collectTime as its time field and ZONE as the zone in which times are
        // shown.
        ElogSearchService service = context.getBean(ElogSearchFactory.class).getService("_collectTime", ZONE);
        String[] indices = {APP};

        Map<String, Object> result = service.search(indices, null, searchBean("error"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("rows");
        // The three "error" logs come newest first: 1004 at 60 seconds, 1003 at 120 and 1002 at
        // 180, with row 0's time shown in +08:00.
        assertEquals(3L, result.get("total"));
        assertEquals(Lists.newArrayList("1004", "1003", "1002"), ids(rows));
        assertEquals(shown(60), rows.get(0).get("_collectTime"));

        rows = (List<Map<String, Object>>) service.search(indices, null, searchBean("login")).get("rows");
        // The stored "<b>" comes back with its angle brackets HTML-escaped.
        assertEquals("user login ok &lt;b&gt;", rows.get(0).get("_log"));

        SearchBean byIp = searchBean("error");
        byIp.setIp("10.0.0.1");
        // The ip filter drops 1003, the only error log from 10.0.0.2.
        assertEquals(Lists.newArrayList("1004", "1002"), ids((List) service.search(indices, null, byIp).get("rows")));

        SearchBean byLevel = searchBean("error");
        CustomCondition level = new CustomCondition();
        level.setFieldKey("level");
        level.setTerm("WARN");
        byLevel.setCustomConditionList(Lists.newArrayList(level));
        // The custom condition level = WARN, combined with the text query, leaves only 1004.
        assertEquals(Lists.newArrayList("1004"), ids((List) service.search(indices, null, byLevel).get("rows")));

        SearchBean page = searchBean("error");
        page.setOrder("asc");
        page.setFrom(1);
        page.setSize(1);
        // In ascending order the hits are 1002, 1003, 1004; from 1 with size 1 skips 1002 and
        // returns 1003.
        assertEquals(Lists.newArrayList("1003"), ids((List) service.search(indices, null, page).get("rows")));

        SearchByIdConditionWrapper byId = new SearchByIdConditionWrapper();
        byId.setIndex(indices);
        byId.setIdArray(new String[]{"1003"});
        rows = service.searchById(byId);
        assertEquals("network error timeout", rows.get(0).get("_log"));

        // neighbours from the same ip only, oldest first
        assertEquals(Lists.newArrayList("1001", "1002", "1004"), ids(service.searchContext(APP, "1002", 1)));

        // The alarm checks _log for "ERROR" over a range of 10; the logs hold lower-case "error"
        // yet all three match, so this comparison does not depend on case.
        SearchAlarm alarm = new SearchAlarm();
        alarm.setAppName(APP);
        alarm.setFieldKey("_log");
        alarm.setComparison(ComparisonDef.CONTAIN);
        alarm.setThreshold("ERROR");
        alarm.setDateRange(10);
        assertEquals(Lists.newArrayList("1004", "1003", "1002"), ids(service.alarmSearch(alarm)));
    }

    @Test
    public void portalSearchesATimeRangeWithHighlighting() {
        PortalSearchServiceImpl portal = context.getBean(PortalSearchServiceImpl.class);
        ElogSearchBean bean = new ElogSearchBean();
        bean.setEsIndex(APP);
        bean.setTimeField("_collectTime");
        bean.setTimeZone("+08:00");
        bean.setRangeTimeFormat(DateUtil.DEFAULT_PATTERN);
        // Start and end are written in +08:00 with the matching time zone and pattern. A start 150
        // seconds back excludes 1002 (180 seconds old) and 1001, so only 1004 and 1003 remain.
        bean.setStartTime(shown(150));
        bean.setEndDate(shown(0));
        bean.setSize(10);
        bean.getBaseSearchConditions().add(new QueryStringSearchCondition("_log", "error"));

        Map result = portal.search(bean);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("rows");
        assertEquals(2L, result.get("total"));
        assertEquals(Lists.newArrayList("1004", "1003"), ids(rows));
        // Highlighting wraps the matched term in the @elog-highlighted-field@ markers.
        assertEquals("disk @elog-highlighted-field@error@/elog-highlighted-field@ again", rows.get(0).get("_log"));
        assertEquals(shown(60), rows.get(0).get("_collectTime"));

        // Moving the start to 300 seconds back brings 1002 in again. The scroll hands each hit to
        // the callback without a guaranteed order, so only the size and the membership are
        // checked.
        bean.setStartTime(shown(300));
        List<Object> scrolled = Lists.newArrayList();
        portal.scrollSearch(bean, (log, count) -> scrolled.add(log.get("_sortedId")));
        assertEquals(3, scrolled.size());
        assertTrue(scrolled.containsAll(Lists.newArrayList("1002", "1003", "1004")));
    }
}
