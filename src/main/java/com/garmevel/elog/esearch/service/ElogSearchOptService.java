/*
 * Writes log records to Elasticsearch and manages the indices, aliases and templates behind them
 * through one static transport client. Each record map names its target in the _es_index key; that
 * key is removed and mapped to a write alias. The batch paths create the first index for an unseen
 * alias through ElogIndexTemplateService and remember the alias in indexWritableAliasMapping.
 * Other methods delete indices and templates by pattern, roll a write alias onto a new daily
 * index, and serve the top values of the _ip field from a cache that is refreshed every 30
 * minutes.
 */
package com.garmevel.elog.esearch.service;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.entity.CommonLogFormatField;
import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.common.util.ElogUtil;
import com.garmevel.elog.esearch.helper.IndexNamingHelp;
import com.garmevel.elog.esearch.helper.IndexOptHelper;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.indices.IndexTemplateMissingException;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElogSearchOptService {

    private static final Logger log = LoggerFactory.getLogger(ElogSearchOptService.class);

    private static final int IP_SELECTOR_COUNT = 100;

    /**
     * An entry is reloaded on the first read after 30 minutes. The read that triggers the reload
     * runs it, while other readers keep getting the previous list in the meantime.
     */
    private LoadingCache<String, List<String>> ipListCache = CacheBuilder.newBuilder()
            .refreshAfterWrite(30, TimeUnit.MINUTES)
            .build(new CacheLoader<String, List<String>>() {
                @Override
                public List<String> load(String indexName) throws Exception {
                    // Reads the current entry straight from the map view, so a failed refresh can
                    // hand back the list that is already cached.
                    List<String> oldValue = ipListCache.asMap().get(indexName);
                    try {
                        List<String> newValue = ipSelector(indexName, "_ip");
                        log.info("load ip selector from es for [{}], value [{}]", indexName, newValue);
                        return newValue;
                    } catch (Exception e) {
                        log.error("", e);
                        // A first load has no list to fall back to; ipSelector then gives an
                        // empty one and the next read loads again.
                        if (oldValue == null) {
                            throw new ExecutionException(e);
                        }
                    }
                    // Reached only after a failed refresh, so the stale list is kept instead of
                    // being replaced by an error.
                    return oldValue;
                }
            });

    @Autowired
    private ElogIndexTemplateService elogIndexTemplateService;

    /**
     * Shared by every instance and by ElogBulkProcessService, which builds its BulkProcessor on
     * it.
     */
    public static Client client = ElogSearchUtil.getClient();

    /**
     * Builds an instance outside Spring; init supplies the template service that field injection
     * would otherwise set.
     */
    public static ElogSearchOptService getInstance() {
        ElogSearchOptService searchOptService = new ElogSearchOptService();
        searchOptService.init();
        return searchOptService;
    }

    protected void init() {
        elogIndexTemplateService = new ElogIndexTemplateService();
    }

    /**
     * Maps a base index name to its write alias. Nothing in this class removes entries, so an
     * alias changed on the cluster is not noticed here.
     */
    public Map<String, String> indexWritableAliasMapping = Maps.newConcurrentMap();

    /**
     * @param indices 是一个或多个索引，以[,]分隔
     */
    public boolean deleteIndices(String indices) {
        // Starts as true, so an IndexNotFoundException, which skips the assignment, is reported as
        // success; otherwise the result is the acknowledgement flag.
        boolean res = true;
        try {
            DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest(indices.split(","));
            res = client.admin().indices()
                    .delete(deleteIndexRequest)
                    .actionGet()
                    .isAcknowledged();
        } catch (IndexNotFoundException ex) {
            log.warn("ignore index not found exception for delete indices {}", indices);
        }
        return res;
    }

    /**
     * When ElogUtil.isCollectionEmpty reports the list empty, nothing is sent and the result is
     * true.
     */
    public boolean addBatchRecords(List<Map<String, Object>> logList) {
        if (!ElogUtil.isCollectionEmpty(logList)) {
            BulkRequest bulk = generateBulkRequest(logList);
            return processBulkRequest(bulk, logList.size());
        }
        return true;
    }

    /**
     * Unlike the batch paths, this writes straight to the write alias name without looking it up
     * or creating its index. A record with no _es_index is dropped but still reported as true, and
     * only a CREATED status counts as success.
     */
    public boolean addSingleRecord(Map<String, Object> logMap) {
        String index = (String) logMap.remove("_es_index");
        if (Strings.isNullOrEmpty(index)) {
            log.warn(" discard log that do not has index", logMap);
            return true;
        }
        String writableIndexAlias = IndexNamingHelp.getWriteAlias(index);

        IndexResponse response = client.prepareIndex()
                .setIndex(writableIndexAlias)
                .setType("elog")
                .setSource(logMap)
                .execute()
                .actionGet();
        RestStatus responseStatus = response.status();
        return responseStatus.equals(RestStatus.CREATED);
    }

    /**
     * Retries only when the first call throws ElasticsearchException. A response with failed items
     * makes actionGetBulkResult return false with no retry. The single retry resends the same
     * request, and a second exception gives false.
     */
    private Boolean processBulkRequest(BulkRequest bulk, int size) {
        try {

            return actionGetBulkResult(bulk, size);

        } catch (ElasticsearchException e) {
            log.warn("bulk request action got an elasticsearch exception, try again ... ", e);
            try {
                BulkResponse response = client.bulk(bulk).actionGet();
                return !ElogSearchUtil.logBulkFailure(response);
            } catch (ElasticsearchException e1) {
                log.error("bulk request action try again but still fail", e1);
                return false;
            }
        }
    }

    /**
     * return specified index's write alias name
     * if not create it
     */
    private String getWritableAlias(String index) {
        // An unknown index goes through createWritableIndex once; after that its alias is served
        // from the map.
        if (indexWritableAliasMapping.containsKey(index)) {
            return indexWritableAliasMapping.get(index);
        }
        String writableAlias = createWritableIndex(index);
        indexWritableAliasMapping.put(index, writableAlias);
        return writableAlias;
    }

    /**
     * A request with no actions returns true without contacting the cluster. Otherwise the result
     * is false if any item failed, and the failure message is logged on one line, with newlines
     * replaced by " - ".
     */
    public Boolean actionGetBulkResult(BulkRequest bulkRequest, int size) {
        if (!ElogSearchUtil.bulkRequestHasAction(bulkRequest)) {
            return true;
        }
        BulkResponse response = client.bulk(bulkRequest).actionGet();
        boolean hasFailures = response.hasFailures();
        if (hasFailures) {
            log.error(response.buildFailureMessage().replaceAll("\\n", " - "));
            return false;
        }
        log.info("logSize [{}], tookInMs [{}], ingestInMs [{}], estimatedSizeInBytes [{}]",
                size,
                response.getTookInMillis(),
                response.getIngestTookInMillis(),
                bulkRequest.estimatedSizeInBytes()
        );
        return true;
    }

    /**
     * put a custom index template
     */
    public boolean putCustomIndexTemplate(String index, List<? extends CommonLogFormatField> commonLogFormatFieldList) {
        return IndexOptHelper.putCustomIndexTemplate(client, index, commonLogFormatFieldList);
    }

    public void deleteIndexAndTemplate() {
        // Indices are deleted before templates. The first failing step throws, so the second is
        // not attempted.
        if (!deleteAllIndex()) {
            throw new ElogCommonException("delete all index failure");
        }
        if (!deleteAllTemplate()) {
            throw new ElogCommonException("delete template failure");
        }
    }

    /**
     * The && chain stops at the first deletion that returns false, leaving the remaining templates
     * in place.
     */
    public boolean deleteAllTemplate() {
        String customTemplateName = "custom_template_*";
        String defaultTemplateName = IndexNamingHelp.getElogTemplateName();
        return deleteTemplate(customTemplateName) &&
                deleteTemplate(defaultTemplateName) &&
                deleteTemplate("elog-*");
    }

    /**
     * A missing template counts as deleted and returns true; any other exception propagates.
     */
    public boolean deleteTemplate(String templateName) {
        try {
            DeleteIndexTemplateRequest deleteIndexTemplateRequest = new DeleteIndexTemplateRequest(templateName);
            DeleteIndexTemplateResponse deleteIndexTemplateResponse = client.admin()
                    .indices()
                    .deleteTemplate(deleteIndexTemplateRequest)
                    .actionGet();
            return deleteIndexTemplateResponse.isAcknowledged();
        } catch (IndexTemplateMissingException e) {
            log.warn("ignore template missing exception when delete [{}]", templateName);
        }
        return true;
    }

    /**
     * The second pattern is tried only when deleting the first returns true.
     */
    public boolean deleteAllIndex() {
        String index = "elog_*";
        String readIndex = "read_elog_*";
        return deleteIndices(index) && deleteIndices(readIndex);
    }

    public String createWritableIndex(String index) {
        return elogIndexTemplateService.syncCreateFirstRolloverIndex(index);
    }

    /**
     * A load failure surfaces as ExecutionException and is turned into an empty list. Guava does
     * not store a failed load, so the next read tries again.
     */
    public List<String> ipSelector(String index) {
        try {
            return ipListCache.get(index);
        } catch (ExecutionException e) {
            return Lists.newArrayList();
        }
    }

    /**
     * Builds a terms aggregation named "<index>-<field>", such as "app-_ip" for index "app",
     * limited to the 100 most frequent values. The search ignores unavailable indices.
     */
    private List<String> ipSelector(String index, String field) {
        String aggTermName = index + "-" + field;
        List<String> fieldList = Lists.newArrayList();
        TermsAggregationBuilder aggregationBuilder =
                AggregationBuilders.terms(aggTermName)
                        .size(IP_SELECTOR_COUNT).field(field);
        SearchResponse response = client.prepareSearch(index)
                .setIndicesOptions(IndexOptHelper.ignoreUnavailableIndicesOption)
                .addAggregation(aggregationBuilder)
                .execute()
                .actionGet();
        Aggregations agg = response.getAggregations();
        if (agg != null) {
            agg.forEach(aggregation -> {
                // Only one aggregation was added, so this body runs once; the cast requires the
                // field to produce string terms.
                StringTerms stringTerms = (StringTerms) aggregation;
                List<Terms.Bucket> bucketList = stringTerms.getBuckets();
                bucketList.forEach(bucket -> {
                    fieldList.add(bucket.getKeyAsString());
                });
            });
        }
        return fieldList;
    }

    /**
     * Callback form of the batch write. An empty list runs neither callback, and ackAllRunnable
     * runs when every record was discarded. Otherwise swapResponseAck reports the response.
     */
    public void addBatchRecords(List<Map<String, Object>> logList,
                                BiConsumer<Boolean, Integer> biConsumer,
                                Runnable ackAllRunnable
    ) {
        if (!ElogUtil.isCollectionEmpty(logList)) {
            BulkRequest bulk = generateBulkRequest(logList);
            if (bulk.numberOfActions() > 0) {
                // Waits at most 30 minutes for the response; a timeout throws out of this method
                // before either callback runs.
                BulkResponse bulkResponse = client.bulk(bulk).actionGet(30, TimeUnit.MINUTES);
                long tookInMillis = bulkResponse.getTookInMillis();
                log.info(" add record(s) [{}] tookInMillis [{}]", logList.size(), tookInMillis);

                swapResponseAck(biConsumer, ackAllRunnable, bulkResponse);
            } else {
                ackAllRunnable.run();
            }
        }
    }

    private BulkRequest generateBulkRequest(List<Map<String, Object>> logList) {
        BulkRequest bulkRequest = Requests.bulkRequest();
        logList.forEach(singleLogMap -> {
            // Removing the key changes the caller's map, so if the same list is passed again,
            // every record is discarded.
            String index = (String) singleLogMap.remove("_es_index");
            if (Strings.isNullOrEmpty(index)) {
                log.warn(" discard log witch do not has esIndex");
            } else {
                String writableIndex = getWritableAlias(index);
                bulkRequest.add(IndexOptHelper.createLogIndexRequest(writableIndex, singleLogMap));
            }
        });
        return bulkRequest;
    }

    /**
     * Creates the first index when the write alias is missing. Otherwise it creates the next daily
     * index and moves the write alias onto it, so new writes land in a fresh index.
     */
    public void rebuildWriteIndex(String index) {
        String writeAliasName = IndexNamingHelp.getWriteAlias(index);
        if (!IndexOptHelper.isIndexExists(client, writeAliasName)) {
            createFirstWritableIndex(index);
        } else {
            ImmutableOpenMap<String, List<AliasMetaData>> aliases = IndexOptHelper.getIndexAliasMetaData(client, writeAliasName);
            // Checked only when assertions are enabled; otherwise the first index that holds the
            // alias is used.
            assert aliases.keys().size() == 1: "write index must be only one: " + index;
            String oldDailyIndexName = aliases.keysIt().next();
            // Takes the text after the last "-" as a number. For example, a name ending in
            // "-000003" gives 3, which the increment and six-digit zero padding turn into
            // "000004".
            String rolloverAppender = oldDailyIndexName.substring(oldDailyIndexName.lastIndexOf("-") + 1);
            String newRolloverAppender = String.format("%06d", Long.parseLong(rolloverAppender) + 1L);
            String newDailyIndexName = IndexNamingHelp.getInitDailyIndex(index, newRolloverAppender);
            log.info("rebuild index [{}], its write index [{}], dailyIndex [{}], newDailyIndexName [{}]", index, writeAliasName, oldDailyIndexName, newDailyIndexName);

            // Created with no write alias, so syncCreateFirstRolloverIndex skips its existence
            // check; the alias moves only after the new index exists.
            createWritableIndex(newDailyIndexName, index);
            boolean isMoveWriteAliasAck =
                    IndexOptHelper.moveWriteAlias(client, writeAliasName, oldDailyIndexName, newDailyIndexName);
            // The acknowledgement is only logged; a false value neither stops nor undoes anything.
            log.info("move write alias [{}] from index [{}] to index [{}] ack [{}]",
                    writeAliasName, oldDailyIndexName, newDailyIndexName, isMoveWriteAliasAck
            );
        }
    }

    private void createFirstWritableIndex(String index) {
        elogIndexTemplateService.syncCreateFirstRolloverIndex(index);
    }

    private void createWritableIndex(String newDailyIndexName, String index) {
        elogIndexTemplateService.syncCreateFirstRolloverIndex(newDailyIndexName, index, null);
    }

    /**
     * Deletes, in one call, the indices that IndexOptHelper.findDailyIndexExceptWrite returns for
     * appName; an empty set is only logged.
     */
    public void deleteNoneWriteIndex(String appName) {
        Set<String> indices = IndexOptHelper.findDailyIndexExceptWrite(client, appName);
        if (!indices.isEmpty()) {
            IndexOptHelper.deleteIndex(client, indices.toArray(new String[0]));
        } else {
            log.info("no other index need to be deleted");
        }
    }

    /**
     * When no item failed, only ackAllRunnable runs. Otherwise biConsumer receives each item's
     * failed flag and position, including false for the items that succeeded. Positions count only
     * the records that entered the bulk, so they match logList positions only when no record was
     * discarded.
     */
    private void swapResponseAck(BiConsumer<Boolean, Integer> biConsumer,
                                 Runnable ackAllRunnable,
                                 BulkResponse response) {
        if (response.hasFailures()) {
            log.error(response.buildFailureMessage().replaceAll("\\n", " - "));
            if (!Objects.isNull(biConsumer)) {
                BulkItemResponse[] items = response.getItems();
                for (int i = 0; i < items.length; i++) {
                    biConsumer.accept(items[i].isFailed(), i);
                }
            }
        } else {
            if (!Objects.isNull(ackAllRunnable)) {
                ackAllRunnable.run();
            }
        }
    }

    /**
     * Used by ElogBulkProcessService: resolves or creates the write alias and hands the built
     * IndexRequest to the consumer. A record without _es_index is dropped, and the consumer is not
     * called.
     */
    protected void addBulkRecord(Map<String, Object> record, Consumer<IndexRequest> consumer) {
        String index = (String) record.remove("_es_index");
        if (Strings.isNullOrEmpty(index)) {
            log.warn(" discard log witch do not has field esIndex [{}]", "_es_index");
        } else {
            String writableIndex = getWritableAlias(index);
            consumer.accept(IndexOptHelper.createLogIndexRequest(writableIndex, record));
        }
    }

}
