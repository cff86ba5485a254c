/*
 * Wraps Elasticsearch admin-client calls that manage log indices: deleting, creating with aliases,
 * shrinking, rolling over, moving the write alias, pinning indices to tagged nodes, and installing
 * index templates from classpath JSON or from field lists. Calls that contact the cluster mostly
 * block on actionGet and return the acknowledgement flag or response. Shrink, rollover and custom
 * template creation instead report through listeners built by getElogAckActionListener or
 * getActionListener. Shared static state is the config from SearchConfigReader and a Jackson
 * mapper for template files. Write-index logic assumes a per-index write alias held by at most one
 * index, and treats indices without any alias starting with "write_" as finished daily indices.
 */
package com.garmevel.elog.esearch.helper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.garmevel.elog.common.entity.BaseLogFormatField;
import com.garmevel.elog.common.entity.CommonLogFormatField;
import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.common.util.ElogUtil;
import com.garmevel.elog.core.api.entity.LogFormatField;
import com.garmevel.elog.esearch.config.SearchConfig;
import com.garmevel.elog.esearch.config.SearchConfigReader;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesResponse;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.rollover.RolloverAction;
import org.elasticsearch.action.admin.indices.rollover.RolloverRequest;
import org.elasticsearch.action.admin.indices.rollover.RolloverRequestBuilder;
import org.elasticsearch.action.admin.indices.rollover.RolloverResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.shrink.ShrinkRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequestBuilder;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.action.fieldstats.IndexConstraint;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MetaDataCreateIndexService;
import org.elasticsearch.cluster.routing.IndexRoutingTable;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.routing.ShardRoutingState;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.IndexNotFoundException;

@Slf4j
public class IndexOptHelper {

    /**
     * Read once at class load; getRolloverRequest takes its age and document-count limits from it.
     */
    private static SearchConfig searchConfig = SearchConfigReader.config;

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Lets template JSON files carry comments; without this, putTemplate would fail to parse
        // such a file and throw ElogCommonException.
        mapper.enable(JsonParser.Feature.ALLOW_COMMENTS);
    }


    /**
     * Missing indices are ignored and an empty match is allowed, so deleting or looking up an
     * absent name does not raise IndexNotFoundException; wildcards expand to neither open nor
     * closed indices.
     */
    public static final IndicesOptions ignoreUnavailableIndicesOption = IndicesOptions.fromOptions(true, true, false, false, IndicesOptions.strictExpandOpenAndForbidClosed());

    /**
     * Applies the block-write settings from ElogSearchUtil to the index and waits for the
     * cluster's answer; the caller decides what to do with the acknowledgement.
     */
    public static final UpdateSettingsResponse updateBlockWriteSetting(Client client, final String index) {

        return client.admin().indices().updateSettings(Requests.updateSettingsRequest(index)
                .settings(ElogSearchUtil.getBlockWriteSetting()))
                .actionGet();
    }

    /**
     * Creation request for a shrink target, carrying the shrink settings; every given alias is
     * added as is, whereas createIndexRequest skips null or empty names.
     */
    public static final CreateIndexRequest createIndexRequestForShrink(final String index, String... alias) {

        CreateIndexRequest request = Requests.createIndexRequest(index)
                .settings(ElogSearchUtil.getIndexShrinkSetting());
        for (String aliasStr : alias) {

            request.alias(new Alias(aliasStr));
        }

        return request;
    }


    /**
     * delete index
     *
     * @param client
     * @param indices
     * @return
     */
    public static final DeleteIndexResponse deleteIndex(Client client, String... indices) {

        DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest(indices);
        // With the lenient options an index that is already gone is skipped instead of failing the
        // whole delete.
        deleteIndexRequest.indicesOptions(ignoreUnavailableIndicesOption);
        log.info("delete indices [{}]", Strings.arrayToCommaDelimitedString(indices));
        return client.admin().indices().delete(deleteIndexRequest).actionGet();
    }


    /**
     * 根据用户选择列的内容构建索引template builder
     */
    private static final PutIndexTemplateRequestBuilder createIndexTemplateRequestBuilder(Client client,
                                                                                          final String templateName,
                                                                                          final String indexMatchName,
                                                                                          List<? extends BaseLogFormatField> logFormatFieldList,
                                                                                          int order) {
        // Only builds the request; the caller executes it. Order ranks this template against
        // others matching the same indices, and the mapping for type "elog" is generated from the
        // field list.
        return client.admin()
                .indices()
                .preparePutTemplate(templateName)
                .setTemplate(indexMatchName)
                .setOrder(order)
                .addMapping("elog", ElogSearchUtil.createCustomTemplateMapping(logFormatFieldList));
    }


    /**
     * Unwraps any AcknowledgedResponse to its ack flag for the consumer; failures go to
     * exceptionConsumer unchanged. Used for shrink and template puts.
     */
    public static ActionListener getElogAckActionListener(final Consumer<Boolean> consumer, final Consumer<Exception> exceptionConsumer) {

        return ActionListener.wrap((AcknowledgedResponse r) -> consumer.accept(r.isAcknowledged()), e -> {
            exceptionConsumer.accept(e);
        });
    }

    public static void processShrink(Client client, ShrinkRequest shrinkRequest, final Consumer<Boolean> consumer,
                                     final Consumer<Exception> exceptionConsumer) {
        // Returns at once; the consumer later receives the acknowledgement, or exceptionConsumer
        // the failure.
        client.admin().indices().shrinkIndex(shrinkRequest
                , getElogAckActionListener(consumer, exceptionConsumer));
    }


    /**
     * 索引删除的约束
     *
     * @param fieldName
     * @param dateValue
     * @return
     */
    public static final IndexConstraint createIndexClearConstraint(String fieldName, String dateValue) {

        // Selects indices whose maximum value of fieldName is less than or equal to dateValue, so
        // every document in a selected index lies at or before that value.
        return new IndexConstraint(fieldName, IndexConstraint.Property.MAX, IndexConstraint.Comparison.LTE, dateValue);
    }


    /**
     * 创建cdn日志索引template
     *
     * @param client
     * @return
     */
    public static boolean createCdnTemplate(Client client) {
        // The template body is read from template/cdn-template.json on the classpath.
        return putTemplate(client, "elog-cdn", "cdn-template.json");
    }

    public static boolean putDefaultTemplate(Client client) {
        // The template body is read from template/default-template.json on the classpath.
        return putTemplate(client, "elog-default", "default-template.json");
    }


    /**
     * 保存自定义模版到es中
     *
     * @param logFormatFieldList
     * @param index
     */
    public static boolean putCustomIndexTemplate(Client client, final String index, List<? extends CommonLogFormatField> logFormatFieldList) {

        // Name and match pattern both come from IndexNamingHelp, so re-putting for the same index
        // overwrites the same template.
        String templateName = IndexNamingHelp.Template.getCustomTemplateName(index);

        //template 需要匹配的名称
        String indexMatchName = IndexNamingHelp.Template.getCustomTemplateMatcher(index);

        // Blocks until the master answers; a failure surfaces as an unchecked Elasticsearch
        // exception from actionGet.
        PutIndexTemplateResponse putIndexTemplateResponse = createIndexTemplateRequestBuilder(client, templateName, indexMatchName, logFormatFieldList, IndexNamingHelp.Template.Order.CUSTOM)
                .execute()
                .actionGet();

        return putIndexTemplateResponse.isAcknowledged();
    }

    public static <T> ActionListener<T> getActionListener(final Consumer<T> responseConsumer, final Consumer<Exception> exceptionConsumer) {

        // Typed variant of getElogAckActionListener that passes the whole response through rather
        // than only the ack flag.
        return ActionListener.wrap(t -> responseConsumer.accept(t), e -> exceptionConsumer.accept(e));
    }


    public static RolloverRequest getRolloverRequest(Client client, final String writePointerIndex, final String index) {

        // Builds but does not send the request. The rollover targets the index behind alias
        // writePointerIndex and gives the new index alias index; it fires when either condition
        // holds, e.g. with rolloverHour 24 and esMaxDocs 1000, once the index is older than 24
        // hours or has reached 1000 documents.
        return new RolloverRequestBuilder(client, RolloverAction.INSTANCE)
                .setAlias(writePointerIndex)
                .alias(new Alias(index))
                .addMaxIndexAgeCondition(TimeValue.timeValueHours(searchConfig.getRolloverHour()))
                .addMaxIndexDocsCondition(searchConfig.getEsMaxDocs())
                .request();
    }

    public static void processRollover(Client client, final RolloverRequest rolloverRequest,
                                       final Consumer<RolloverResponse> consumer,
                                       final Consumer<Exception> exceptionConsumer) {

        // Asynchronous; the consumer gets the RolloverResponse, which tells whether the conditions
        // were met and which index was created.
        client.admin().indices().rolloverIndex(rolloverRequest, IndexOptHelper.getActionListener(
                consumer,
                exceptionConsumer));
    }


    /**
     * 构建索引对象，主要是sorted 做唯一id
     *
     * @param writableIndex
     * @param tmpLog
     * @return
     */
    public static IndexRequest createLogIndexRequest(final String writableIndex, final Map<String, Object> tmpLog) {

        // The document id is the map's "_sortedId" value, which must be a String or the cast
        // throws; OpType INDEX overwrites a document with the same id, so sending the same log
        // twice replaces rather than duplicates it.
        return Requests.indexRequest()
                .source(tmpLog)
                .index(writableIndex)
                .type("elog")
                .id((String) tmpLog.get("_sortedId"))
                .opType(IndexRequest.OpType.INDEX);
    }

    /**
     * update replicas
     *
     * @param replicasNum
     * @return
     */
    public static Settings updateReplicasSettings(int replicasNum) {
        // Only builds the settings; the caller applies them with an update-settings request.
        return Settings.builder()
                .put("number_of_replicas", replicasNum)
                .build();
    }

    /**
     * 设置副本数为1
     *
     * @return
     */
    public static Settings setReplicasToOne() {

        return updateReplicasSettings(1);
    }


    /**
     * 创建索引请求对象
     *
     * @param dailyIndexName 真实的索引名称
     * @param alias          索引的别名，可以多个
     * @return
     */
    public static CreateIndexRequest createIndexRequest(final String dailyIndexName, String... alias) {

        CreateIndexRequest request = Requests.createIndexRequest(dailyIndexName);
        for (String aliasName : alias) {

            // Null or empty names are dropped, e.g. aliases ("x", null, "") yield only alias x, so
            // callers may pass an optional alias directly.
            if (!Strings.isNullOrEmpty(aliasName)) {
                request.alias(new Alias(aliasName));
            }
        }

        return request;
    }

    /**
     * shrink请求
     *
     * @param targetIndex
     * @param sourceIndex
     * @return
     */
    public static ShrinkRequest createShrinkRequest(String targetIndex, String sourceIndex) {
        ShrinkRequest shrinkRequest = new ShrinkRequest(targetIndex, sourceIndex);
        // Replaces the target's default creation request so the new index gets the shrink
        // settings; no alias is passed, so the target starts without aliases.
        shrinkRequest.setShrinkIndex(IndexOptHelper.createIndexRequestForShrink(targetIndex));
        return shrinkRequest;
    }

    /**
     * 根据<code>index</code> 列出所有的别名
     *
     * @param client
     * @param index
     * @return
     */
    public static ImmutableOpenMap<String, List<AliasMetaData>> getIndexAliasMetaData(Client client, final String index) {
        //search index alias
        GetAliasesRequest request = new GetAliasesRequest();
        request.indices(index);
        // The name may be an alias, in which case it resolves to the indices behind it; the result
        // is keyed by concrete index name.
        request.indicesOptions(IndexOptHelper.ignoreUnavailableIndicesOption);
        GetAliasesResponse getAliasesResponse = client.admin().indices()
                .getAliases(request).actionGet();

        return getAliasesResponse.getAliases();
    }


    /**
     * 通过别名查询当前持有写别名的索引名称
     *
     * @param client
     * @param index
     * @return
     */
    public static String findDailyWriteIndex(Client client,
                                             String index) {

        // The write alias is looked up as an index name, so the keys of the result are exactly the
        // indices currently holding it.
        String writeAlias = IndexNamingHelp.getWriteAlias(index);

        ImmutableOpenMap<String, List<AliasMetaData>> aliases = getIndexAliasMetaData(client, writeAlias);

        List<String> indexList = Lists.newArrayList(aliases.keysIt());

        // Checked only when the JVM runs with assertions enabled; otherwise, if several indices
        // hold the alias, the first key is returned.
        assert indexList.size() <= 1 : "write index must be unique";

        // Null means no index holds the write alias.
        return indexList.size() == 0 ? null : indexList.get(0);

    }


    /**
     * Pairs an index name with its alias list so the stream in findDailyIndexExceptWrite can
     * filter on the aliases and then map back to the name; Lombok supplies the constructor,
     * accessors, equals, hashCode and toString.
     */
    @AllArgsConstructor
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    static class IndexAliasObj {

        private String index;

        private List<AliasMetaData> aliases;
    }


    public static ImmutableOpenMap<String, List<AliasMetaData>> findIndexByAlias(Client client,
                                                                                 final String alias) {

        GetAliasesRequest request = new GetAliasesRequest();
        // Filtering by alias rather than index makes the result map each open index holding the
        // alias to its matching alias entries.
        request.aliases(alias);
        // Searched over all open indices; ignoreUnavailableIndicesOption would expand to none.
        request.indicesOptions(IndicesOptions.lenientExpandOpen());

        GetAliasesResponse getAliasesResponse = client.admin().indices().getAliases(request).actionGet();

        return getAliasesResponse.getAliases();
    }

    /**
     * 列出索引除了<code>write_</code> 开头的所有索引
     *
     * @param client
     * @param alias
     * @return
     */
    public static Set<String> findDailyIndexExceptWrite(Client client,
                                                        final String alias) {

        ImmutableOpenMap<String, List<AliasMetaData>> aliases = getIndexAliasMetaData(client, alias);

        List<String> keys = Lists.newArrayList(aliases.keysIt());

        // E.g. if alias log_index resolves to a-201710 with aliases [log_index] and a-201711 with
        // aliases [log_index, write_log_index], only a-201710 is kept. The prefix test is the
        // literal "write_", so any alias starting that way excludes the index.
        return keys.stream()
                .map((s) -> new IndexAliasObj(s, aliases.get(s)))
                //read alias
                .filter(indexAliasObj -> indexAliasObj.getAliases().stream().noneMatch(aliasMetaData -> aliasMetaData.getAlias().startsWith("write_")))
                .map((indexAliasObj -> indexAliasObj.getIndex()))
                .collect(Collectors.toSet());

    }

    /**
     * 循环处理
     *
     * @param client
     * @param index
     * @param shrinkIndexFun
     */
    public static void processNotWriteIndex(Client client, String index, Consumer<String> shrinkIndexFun) {

        Set<String> indices = findDailyIndexExceptWrite(client, index);

        // Runs the consumer once per index in the set's unspecified order; an exception from the
        // consumer stops the remaining ones.
        indices.forEach(shrinkIndexFun);
    }


    /**
     * 检查制定索引是否存在
     *
     * @param client
     * @param index
     * @return
     */
    public static boolean isIndexExists(Client client, final String index) {

        // Any failure, including an unreachable cluster, is logged and reported as false, so false
        // means either absent or not checked.
        try {
            IndicesExistsRequest request = Requests.indicesExistsRequest(index);
            IndicesExistsResponse indicesExistsResponse = client.admin().indices().exists(request).actionGet();
            return indicesExistsResponse.isExists();
        } catch (Exception e) {
            log.error("check index [{}] exists or not got an exception [{}]", index, e);
        }

        return false;
    }


    public static final void checkIndexNameValid(Client client, final String index) {

        // Fetches the full cluster state, since validation compares the name against existing
        // indices and aliases.
        ClusterStateRequest request = new ClusterStateRequest();
        ClusterState clusterState = client.admin().cluster()
                .state(request).actionGet().getState();

        // Throws if the name is invalid or clashes with the current state; returning normally
        // means the name can be used.
        MetaDataCreateIndexService.validateIndexName(index, clusterState);
    }

    /**
     * 判断索引分片是否已经漂移到某一个节点
     *
     * @param client
     * @param index
     * @return
     */
    public static final boolean isIndexRelocatingToOneNode(Client client, final String index) {

        ClusterStateRequest request = new ClusterStateRequest();
        ClusterStateResponse response = client.admin().cluster().state(request).actionGet();

        ClusterState clusterState = response.getState();

        IndexMetaData indexMetaData = clusterState.getMetaData().index(index);

        if (indexMetaData == null) {
            // Fails fast when the index is unknown instead of returning false.
            throw new IndexNotFoundException(index);
        }

        int numShards = indexMetaData.getNumberOfShards();

        IndexRoutingTable table = clusterState.routingTable().index(index);

        Map<String, AtomicInteger> nodesToNumRouting = new HashMap<>();
        // Only STARTED copies count, primaries and replicas alike; initializing or relocating
        // copies are ignored, so a shard still on the move does not yet count for its target node.
        for (ShardRouting routing : table.shardsWithState(ShardRoutingState.STARTED)) {
            nodesToNumRouting.computeIfAbsent(routing.currentNodeId(), (s) -> new AtomicInteger(0)).incrementAndGet();
        }

        List<String> nodesToAllocateOn = new ArrayList<>();
        for (Map.Entry<String, AtomicInteger> entries : nodesToNumRouting.entrySet()) {
            int numAllocations = entries.getValue().get();

            // 该节点上已启动的分片数等于索引的分片数
            if (numAllocations == numShards)
                nodesToAllocateOn.add(entries.getKey());
        }


        // True as soon as at least one node holds a full set of started shards.
        if (nodesToAllocateOn.isEmpty()) {

            return false;
        } else {

            return true;
        }
    }


    public static void executeCustomIndexTemplateCreation(Client client, final String appName
            , List<LogFormatField> logFormatFieldList, ActionListener elogAckActionListener) {

        // Same template name, pattern, order and mapping as putCustomIndexTemplate, but sent
        // without blocking.
        String templateName = IndexNamingHelp.Template.getCustomTemplateName(appName);

        //template 需要匹配的名称
        String indexMatchName = IndexNamingHelp.Template.getCustomTemplateMatcher(appName);

        PutIndexTemplateRequestBuilder putIndexTemplateRequestBuilder = client.admin()
                .indices()
                .preparePutTemplate(templateName)
                .setTemplate(indexMatchName)
                .setOrder(IndexNamingHelp.Template.Order.CUSTOM)
                .addMapping("elog", ElogSearchUtil.createCustomTemplateMapping(logFormatFieldList));

        // The outcome goes to the listener, typically one from getElogAckActionListener.
        putIndexTemplateRequestBuilder.execute(elogAckActionListener);

    }


    /**
     * 移除索引上的指定别名
     *
     * @param indexName
     * @param aliases
     */
    public static boolean removeAlias(Client client, final String indexName, final String... aliases) {

        // Removes every given alias from indexName in a single request and returns the
        // acknowledgement.
        IndicesAliasesRequest request = Requests.indexAliasesRequest()
                .addAliasAction(IndicesAliasesRequest.AliasActions.remove().index(indexName).aliases(aliases));
        IndicesAliasesResponse indicesAliasesResponse = client.admin().indices()
                .aliases(request)
                .actionGet();

        return indicesAliasesResponse.isAcknowledged();
    }

    /**
     * 给索引添加别名
     *
     * @param indexName
     * @param aliases
     */
    public static boolean addAlias(Client client, final String indexName, final String... aliases) {

        // Adds every given alias to indexName in a single request and returns the acknowledgement.
        IndicesAliasesRequest request = Requests.indexAliasesRequest()
                .addAliasAction(IndicesAliasesRequest.AliasActions.add().index(indexName).aliases(aliases));
        IndicesAliasesResponse indicesAliasesResponse = client.admin().indices()
                .aliases(request)
                .actionGet();

        return indicesAliasesResponse.isAcknowledged();
    }


    /**
     * 将index的写别名挪到另一个索引上, 例如，log_index 为 elog-mars-biz-201710 从log_index的别名 write_log_index指向另一个索引
     * write_log_index.remove(elog-mars-biz-201710), write_log_index.add(elog-mars-biz-201711)
     *
     * @param client
     * @param writeAliasName    写别名
     * @param oldDailyIndexName 当前持有写别名的索引
     * @param newDailyIndexName 接收写别名的索引
     * @return
     */
    public static boolean moveWriteAlias(Client client, final String writeAliasName, final String oldDailyIndexName, final String newDailyIndexName) {

        // Both actions go in one request, which Elasticsearch applies atomically, so the write
        // alias never points at no index or at two.
        IndicesAliasesRequest request = Requests.indexAliasesRequest()
                .addAliasAction(IndicesAliasesRequest.AliasActions.remove().index(oldDailyIndexName).alias(writeAliasName))
                .addAliasAction(IndicesAliasesRequest.AliasActions.add().index(newDailyIndexName).alias(writeAliasName));

        IndicesAliasesResponse response = client.admin().indices().aliases(request).actionGet();

        return response.isAcknowledged();
    }


    /**
     * 把索引迁移到一个warm节点
     */
    public static void moveIndexToWarmNodes(Client client, final String index) {

        // Requires nodes whose tag attribute is "warm".
        moveIndexSpecifiedNodes(client, index, "warm");
    }

    /**
     * 把索引迁移到一个hot节点
     */
    public static void moveIndexToHotNodes(Client client, final String index) {

        // Requires nodes whose tag attribute is "hot".
        moveIndexSpecifiedNodes(client, index, "hot");
    }


    /**
     * 将索引迁移到指定节点
     *
     * @param index
     */
    public static void moveIndexSpecifiedNodes(Client client, final String index, String tag) {

        UpdateSettingsRequest request = new UpdateSettingsRequest(index);
        // Shards may then be allocated only to nodes whose tag attribute equals tag; Elasticsearch
        // moves them in the background, so the acknowledgement confirms the setting, not that
        // relocation finished.
        request.settings(Settings.builder().put("routing.allocation.require.tag", tag));

        UpdateSettingsResponse response = client.admin().indices().updateSettings(request).actionGet();

        boolean ack = response.isAcknowledged();
        // The acknowledgement is only logged; the method returns nothing either way.
        log.info("moved index [{}] to [{}] nodes ack [{}]", index, tag, ack);
    }


    public static boolean putTemplate(Client client, String templateName, String templateFileName) {
        // The file is resolved under template/ on the classpath and handed to the matching
        // overload.
        return putTemplate(client, templateName, ElogUtil.getClassPathResource("template/" + templateFileName));
    }


    public static boolean putTemplate(Client client, String templateName, InputStream inputStream) {

        PutIndexTemplateRequest request = new PutIndexTemplateRequest(templateName);

        Map templateDetail = null;
        try {
            // The whole JSON becomes the template source, so its pattern, settings and mappings
            // are used as written, while the name comes from templateName; a parse error is
            // rethrown as ElogCommonException.
            templateDetail = mapper.readValue(inputStream, Map.class);
        } catch (IOException e) {
            throw new ElogCommonException(e);
        }
        request.source(templateDetail);
        return client.admin().indices().putTemplate(request).actionGet().isAcknowledged();
    }

    public static boolean putTemplate(Client client, String templateName, File jsonFile) {

        try {
            // A missing file surfaces as ElogCommonException wrapping FileNotFoundException.
            return putTemplate(client, templateName, new FileInputStream(jsonFile));
        } catch (FileNotFoundException e) {
            throw new ElogCommonException(e);
        }
    }

}
