/*
 * Runs the index administration services end to end against a live Elasticsearch node, through one
 * Spring context and one transport client shared by the single test. A random app name keeps the
 * run apart from others, and the after-class hook deletes the app's indices and template even when
 * an assertion fails midway. The steps depend on their order: templates first, then the app's
 * first rollover index, then writes through the bulk processor and the batch API, then rebuilding
 * the write index and deleting the old one, and finally deleting everything, including the
 * template twice.
 */
package com.garmevel.elog.esearch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garmevel.elog.core.api.entity.LogFormatField;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.esearch.helper.IndexOptHelper;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexTemplateMetaData;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Templates, write indices, deletes, ip selector and the bulk processor through the services of
 * the Spring configuration against the Elasticsearch node of stubs/elasticsearch.sh.
 */
public class IndexAdminTest {

    /**
     * Eight characters of a random UUID make every index, alias and template name of this run
     * unique, so repeated runs never see each other's data.
     */
    private static final String APP = "d-admin-" + UUID.randomUUID().toString().substring(0, 8);

    private static AnnotationConfigApplicationContext context;
    private static Client client;

    @BeforeClass
    public static void setUp() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        client = ElogSearchUtil.getClient();
    }

    @AfterClass
    public static void tearDown() {
        // Cleanup repeats deletes the test may already have done: one comma-separated pattern
        // covers the dated rollover indices and plain APP-prefixed indices such as the text-ip
        // one, and deleting the template again is shown below to still return true.
        ElogSearchOptService optService = context.getBean(ElogSearchOptService.class);
        optService.deleteIndices("elog_" + APP + "-*," + APP + "-*");
        optService.deleteTemplate("elog-" + APP);
        context.close();
    }

    /**
     * An exact name matches at most one template, so a size of 1 means the template exists and an
     * empty list means it does not.
     */
    private static List<IndexTemplateMetaData> templates(String name) {
        return client.admin().indices().prepareGetTemplates(name).get().getIndexTemplates();
    }

    /**
     * Builds a document routed to APP through _es_index, with _sortedId as its id. The id is
     * appended to the time text as its last seconds digit, so ids must be single digits, e.g. "3"
     * gives seconds 03. A costTime of 10 fits the long mapping.
     */
    private static Map<String, Object> record(String id, String ip) {
        Map<String, Object> record = Maps.newHashMap();
        record.put("_es_index", APP);
        record.put("_sortedId", id);
        record.put("_ip", ip);
        record.put("_collectTime", "2024-01-01 00:00:0" + id);
        record.put("_log", "log " + id);
        record.put("costTime", 10);
        return record;
    }

    @Test
    public void administersTemplatesAndIndices() {
        ElogIndexTemplateService templateService = context.getBean(ElogIndexTemplateService.class);
        ElogSearchOptService optService = context.getBean(ElogSearchOptService.class);

        templateService.createDefaultIndexTemplate();
        templateService.createCdnIndexTemplate();
        assertEquals(1, templates("elog-default").size());
        assertEquals(1, templates("elog-cdn").size());

        // a per-app template is used by the app's next index
        LogFormatField costTime = new LogFormatField();
        costTime.setFieldKey("costTime");
        costTime.setFieldType("long");
        // The per-app template must exist before createFirstRolloverIndex, because only indices
        // created after it take its costTime mapping; the mapping check on firstIndex relies on
        // this order.
        templateService.createCustomIndexTemplate(ImmutableMap.of(APP, Lists.newArrayList(costTime)));
        assertEquals("elog_" + APP + "-20*", templates("elog-" + APP).get(0).template());
        templateService.createFirstRolloverIndex(Sets.newHashSet(APP));
        String firstIndex = IndexOptHelper.findDailyWriteIndex(client, APP);
        assertTrue(firstIndex, firstIndex.endsWith("-000001"));
        // The mapping is read under the type name "elog", the type every index in these tests
        // uses.
        String mapping = client.admin().indices().prepareGetMappings(firstIndex).get()
                .getMappings().get(firstIndex).get("elog").source().toString();
        assertTrue(mapping, mapping.contains("\"costTime\":{\"type\":\"long\"}"));

        // the bulk processor writes through write_<app>; the ip selector ranks the ips
        ElogBulkProcessService bulkService = new ElogBulkProcessService(1, TimeValue.timeValueSeconds(1),
                new ByteSizeValue(1, ByteSizeUnit.MB), 0);
        bulkService.autoIndexBatchRecords(record("1", "10.1.1.1"));
        bulkService.autoIndexBatchRecords(record("2", "10.1.1.2"));
        bulkService.autoIndexBatchRecords(record("3", "10.1.1.2"));
        // an item the index refuses (text for the long costTime) is logged as failed
        Map<String, Object> refused = record("4", "10.1.1.1");
        // The text "ten" cannot be parsed into the long costTime field, so the index refuses this
        // one item while accepting the others.
        refused.put("costTime", "ten");
        // A ListAppender on the logback root logger captures every event logged while it is
        // attached. It is attached only around the refused call, so the failure must be logged
        // before autoIndexBatchRecords returns or the assertion misses it.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        root.addAppender(logged);
        bulkService.autoIndexBatchRecords(refused);
        root.detachAppender(logged);
        assertTrue(logged.list.stream().anyMatch(event -> event.getMessage().startsWith("failure in bulk execution")));
        // The refresh makes the bulk-written documents visible to search; the expected total of 3
        // shows the refused record was not stored.
        client.admin().indices().prepareRefresh(APP).get();
        assertEquals(3L, client.prepareSearch(APP).setSize(0).get().getHits().getTotalHits());
        assertEquals(Lists.newArrayList("10.1.1.2", "10.1.1.1"), optService.ipSelector(APP));
        // a batch reports true only when all its records are indexed
        refused = record("5", "10.1.1.1");
        refused.put("costTime", "ten");
        // One refused record makes the whole batch report false, while a batch whose only record
        // is accepted reports true.
        assertFalse(optService.addBatchRecords(Lists.newArrayList(refused)));
        assertTrue(optService.addBatchRecords(Lists.newArrayList(record("6", "10.1.1.1"))));

        // rebuilding moves write_<app> to a new index; the old one can then be deleted
        optService.rebuildWriteIndex(APP);
        String secondIndex = IndexOptHelper.findDailyWriteIndex(client, APP);
        assertTrue(secondIndex, secondIndex.endsWith("-000002"));
        // After the rebuild only the first index is left outside write_<app>, so
        // deleteNoneWriteIndex removes exactly that index.
        assertEquals(Sets.newHashSet(firstIndex), IndexOptHelper.findDailyIndexExceptWrite(client, APP));
        optService.deleteNoneWriteIndex(APP);
        assertFalse(IndexOptHelper.isIndexExists(client, firstIndex));
        // an index whose _ip the terms aggregation cannot use has no ips to offer
        String textIp = APP + "-text-ip";
        // With _ip mapped as text the terms aggregation cannot run; the empty list shows
        // ipSelector returns no ips here instead of throwing.
        client.admin().indices().prepareCreate(textIp).addMapping("elog", "_ip", "type=text").get();
        assertEquals(Lists.newArrayList(), optService.ipSelector(textIp));

        // One comma-separated expression deletes the app's dated indices and the text-ip index
        // together; afterwards APP must not resolve as an index either.
        assertTrue(optService.deleteIndices("elog_" + APP + "-*," + textIp));
        assertFalse(IndexOptHelper.isIndexExists(client, textIp));
        assertFalse(IndexOptHelper.isIndexExists(client, APP));
        assertTrue(optService.deleteTemplate("elog-" + APP));
        assertTrue(templates("elog-" + APP).isEmpty());
        // Deleting an absent template still returns true, which is what lets tearDown repeat the
        // delete.
        assertTrue(optService.deleteTemplate("elog-" + APP));
    }
}
