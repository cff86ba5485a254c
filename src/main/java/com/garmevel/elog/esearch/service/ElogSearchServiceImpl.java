/*
 * Runs log queries against Elasticsearch through one client that is obtained when the bean is
 * built and closed when it is destroyed. Paged search and scroll search both turn a SearchBean
 * into a filter-only bool query through applySearchBeanToQueryBuilder, and both sort by
 * _collectTime then _sortedId. Id lookup, alarm search and context search build their own queries.
 * Context search first finds the anchor log by _sortedId, then runs two search_after requests from
 * it in opposite directions and merges them with the anchor in ascending time order. Results are
 * the hits' source maps, returned as lists or, for scroll search, passed one at a time to a
 * caller's consumer.
 */
package com.garmevel.elog.esearch.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.bean.CustomCondition;
import com.garmevel.elog.core.api.bean.SearchByIdConditionWrapper;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.esearch.bean.SearchBean;
import com.garmevel.elog.esearch.helper.IndexOptHelper;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import javax.annotation.PreDestroy;

import lombok.NonNull;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.SimpleQueryStringFlag;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ElogSearchServiceImpl implements ElogSearchService {

    private static final Logger log = LoggerFactory.getLogger(ElogSearchServiceImpl.class);
    /**
     * Orders log maps oldest first; only the context search uses it, to merge its three parts.
     */
    private static final LogMapComparator LOG_MAP_COMPARATOR = new LogMapComparator();

    /**
     * Includes every source field and excludes none, so paged and id searches return the whole log
     * document.
     */
    private static final String[] INCLUDE_FIELDS = new String[]{"*"};
    private static final String[] EXCLUDE_FIELDS = new String[]{};

    /**
     * Prebuilt newest-first sorts shared by id lookup and alarm search; the other methods build
     * new sort builders for each request.
     */
    private static final SortBuilder SORTED_ID_DESC_SORT_BUILDER = SortBuilders.fieldSort("_sortedId").order(SortOrder.DESC);
    private static final SortBuilder COLLECT_TIME_DESC_SORT_BUILDER = SortBuilders.fieldSort("_collectTime").order(SortOrder.DESC);

    /**
     * Page size of each scroll request in scrollSearch.
     */
    public static final int SCROLL_WINDOW_COUNT = 1000;

    /**
     * Upper bound on the logs scrollSearch hands to its consumer; the check runs only between
     * pages, so the cap falls on a page boundary.
     */
    public static final int MAX_SCROLL_COUNT = 50000;

    /**
     * Shared by every method of this bean; close() releases it.
     */
    private Client client = ElogSearchUtil.getClient();

    /**
     * Returns a new builder on each call, so callers never share mutable state; each caller sets
     * it before query, paging and sort, because setSource replaces the source builder those
     * setters fill.
     */
    private static final SearchSourceBuilder getSearchSourceBuilder() {
        return SearchSourceBuilder.searchSource().fetchSource(INCLUDE_FIELDS, EXCLUDE_FIELDS);
    }

    /**
     * Gathers up to size logs on each side of the anchor hit, all from the anchor's _ip. The
     * descending request returns the logs just before the anchor and the ascending one the logs
     * just after it. search_after skips the anchor itself, so the anchor is added from its own
     * source. Example: with size 5 and enough neighbours the result is 5 + 1 + 5 = 11 maps, oldest
     * first, with the anchor in the middle.
     */
    private List<Map<String, Object>> searchContext(String appName, SearchHit searchHit, String sortedId, int size) {
        Map<String, Object> searchHitSource = searchHit.getSource();
        String ip = (String) searchHitSource.get("_ip");
        String collectTime = (String) searchHitSource.get("_collectTime");

        // Both requests below share this host filter and the search_after key [collectTime,
        // sortedId], which must follow their sort order of _collectTime then _sortedId; the time
        // goes through DateUtil.timeMillis because date sort values are compared as epoch
        // milliseconds.
        TermsQueryBuilder ipTermQuery = QueryBuilders.termsQuery("_ip", ip);
        List<Map<String, Object>> resultList = Lists.newArrayList();

        /**
         * searchAfter + sortedId 根据日志上下文的sortedId进行一次检索 以sortedId为锚点 collectTime、sortedId 敏感字段为搜索字段兜底
         */
        Object[] searchAfterParams = {DateUtil.timeMillis(collectTime), sortedId};

        // 设置 search request builder
        SearchRequestBuilder preSearchRequestBuilder = client.prepareSearch(appName).setTypes("elog").searchAfter(searchAfterParams)
                .setQuery(ipTermQuery).addSort(SortBuilders.fieldSort("_collectTime").order(SortOrder.DESC))
                .addSort(SortBuilders.fieldSort("_sortedId").order(SortOrder.DESC)).setSize(size);

        // 设置 search request builder
        SearchRequestBuilder postSearchRequestBuilder = client.prepareSearch(appName).setTypes("elog").searchAfter(searchAfterParams)
                .setQuery(ipTermQuery).addSort(SortBuilders.fieldSort("_collectTime").order(SortOrder.ASC))
                .addSort(SortBuilders.fieldSort("_sortedId").order(SortOrder.ASC)).setSize(size);
        log.debug("preSearchRequestBuilder [{}]", preSearchRequestBuilder);
        log.debug("postSearchRequestBuilder [{}]", postSearchRequestBuilder);

        // The two requests run one after the other, and each blocks until its response arrives.
        SearchResponse preResponse = preSearchRequestBuilder.execute().actionGet();
        SearchResponse postResponse = postSearchRequestBuilder.execute().actionGet();
        resultList.add(processSingleMapLog(searchHitSource));
        resultList.addAll(processSearchResponse(preResponse));
        resultList.addAll(processSearchResponse(postResponse));
        // The ascending sort places the earlier neighbours before the anchor and the later ones
        // after it; e.g. pre results at 10:02 and 10:01, anchor 10:03 and post results 10:04 and
        // 10:05 end up as 10:01 through 10:05.
        Collections.sort(resultList, LOG_MAP_COMPARATOR);
        return resultList;
    }

    /**
     * Streams the logs matching the SearchBean to logMapConsumer, each with a 1-based running
     * number, page by page through a scroll with a 60-second keep-alive. It stops at an empty page
     * or once MAX_SCROLL_COUNT logs have been passed on. A null or empty order, or the exact
     * string "desc", sorts newest first; any other value sorts ascending.
     */
    public void scrollSearch(String[] indices, SearchBean searchBean, BiConsumer<HashMap<String, Object>, Integer> logMapConsumer) {
        QueryBuilder queryBuilder = getQueryBuilder(searchBean);
        String order = searchBean.getOrder();
        if (Strings.isNullOrEmpty(order)) {
            order = "desc";
        }
        SortOrder sortOrder = "desc".equals(order) ? SortOrder.DESC : SortOrder.ASC;
        // Always one more than the number of logs delivered so far.
        int logCount = 1;
        SearchRequestBuilder srb = client.prepareSearch(indices)
                .addSort(SortBuilders.fieldSort("_collectTime").order(sortOrder))
                .addSort(SortBuilders.fieldSort("_sortedId").order(sortOrder))
                .setScroll(TimeValue.timeValueSeconds(60))
                .setQuery(queryBuilder)
                .setSize(ElogSearchServiceImpl.SCROLL_WINDOW_COUNT);
        log.info("scroll search json - {}", srb.toString());

        SearchResponse scrollResp = srb.get();

        // Trace: after page 49 logCount is 49001 and the loop goes on; after page 50 it is 50001
        // and the loop stops, so at most 50 pages of 1000, that is 50000 logs, are delivered. The
        // next page is requested before the test, so when the cap ends the loop the page fetched
        // last is not delivered.
        do {
            for (SearchHit hit : scrollResp.getHits().getHits()) {
                //处理结果
                logMapConsumer.accept((HashMap) hit.getSource(), logCount++);
            }

            // Each scroll call renews the 60-second keep-alive and returns the scroll id to use
            // for the following call.
            scrollResp = client
                    .prepareSearchScroll(scrollResp.getScrollId())
                    .setScroll(new TimeValue(60000)).execute().actionGet();

        } while (scrollResp.getHits().getHits().length != 0 && logCount < ElogSearchServiceImpl.MAX_SCROLL_COUNT);
        // The scroll context is released here rather than left until its keep-alive expires.
        client.prepareClearScroll().addScrollId(scrollResp.getScrollId()).get();
    }

    /**
     * Puts all SearchBean conditions into a bool query that sits in the filter clause of an outer
     * bool, so matches are not scored and their order comes only from the sort;
     * getSearchRequestBuilder builds the same shape inline.
     */
    private QueryBuilder getQueryBuilder(SearchBean searchBean) {
        BoolQueryBuilder finalBoolQueryBuilder = QueryBuilders.boolQuery();

        BoolQueryBuilder filterBoolQueryBuilder = QueryBuilders.boolQuery();
        finalBoolQueryBuilder.filter(filterBoolQueryBuilder);
        applySearchBeanToQueryBuilder(filterBoolQueryBuilder, searchBean);
        return finalBoolQueryBuilder;
    }

    /**
     * Returns "total", the count of all matching logs, and "rows", the sources of only the
     * requested page; e.g. from 20, size 10 and 57 matches give total 57 and rows holding matches
     * 21 to 30.
     */
    @Override
    public Map<String, Object> search(String[] indices, String[] types, SearchBean searchBean) {
        Map<String, Object> searchResultMap = Maps.newHashMap();
        SearchRequestBuilder searchRequestBuilder =
                getSearchRequestBuilder(indices, ElogSearchUtil.appendDefaultType(types), searchBean);
        SearchResponse response = searchRequestBuilder.execute().actionGet();
        long total = response.getHits().getTotalHits();
        List<Map<String, Object>> rows = processSearchResponse(response);
        searchResultMap.put("total", total);
        searchResultMap.put("rows", rows);
        return searchResultMap;

    }

    /**
     * Builds the paged request with every source field, from and size taken from the bean, a
     * 30-second timeout and the indices options held by IndexOptHelper. It sorts by _collectTime
     * then _sortedId in the bean's order, where a null or empty order means descending.
     */
    private SearchRequestBuilder getSearchRequestBuilder(String[] indices, String[] types, SearchBean searchBean) {
        String order = searchBean.getOrder();
        if (Strings.isNullOrEmpty(order)) {
            order = "desc";
        }
        SortOrder sortOrder = "desc".equals(order) ? SortOrder.DESC : SortOrder.ASC;

        BoolQueryBuilder finalBoolQueryBuilder = QueryBuilders.boolQuery();

        BoolQueryBuilder filterBoolQueryBuilder = QueryBuilders.boolQuery();
        finalBoolQueryBuilder.filter(filterBoolQueryBuilder);
        applySearchBeanToQueryBuilder(filterBoolQueryBuilder, searchBean);

        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(indices)
                .setSource(getSearchSourceBuilder())
                .setTypes(types)
                .setSearchType(SearchType.QUERY_THEN_FETCH)
                .setQuery(finalBoolQueryBuilder)
                .setFrom(searchBean.getFrom())
                .setSize(searchBean.getSize())
                .setTimeout(TimeValue.timeValueSeconds(30))
                .setIndicesOptions(IndexOptHelper.ignoreUnavailableIndicesOption)
                .addSort(SortBuilders.fieldSort("_collectTime").order(sortOrder))
                .addSort(SortBuilders.fieldSort("_sortedId").order(sortOrder));
        String searchRequestString = searchRequestBuilder.toString();
        log.info(" search indices - {}, type - {}", Arrays.asList(indices), Arrays.asList(types));
        log.info(" search json {}", searchRequestString);

        return searchRequestBuilder;
    }

    /**
     * Adds the bean's conditions as must clauses of the filter bool: the free-text query on _log,
     * or match_all when searchString is null or empty, then each custom condition, then an _ip
     * terms filter when ip is set.
     */
    private void applySearchBeanToQueryBuilder(BoolQueryBuilder filterBoolQueryBuilder, SearchBean searchBean) {
        RangeQueryBuilder dateRangeQuery = QueryBuilders.rangeQuery(searchBean.getTimeField())
                .timeZone(searchBean.getTimeZone());
        String startDateStr = null;
        String endDateStr = null;
        if (!Strings.isNullOrEmpty(startDateStr) || !Strings.isNullOrEmpty(endDateStr)) {
            if (!Strings.isNullOrEmpty(startDateStr)) {
                DateUtil.validDateFormat(startDateStr);
                dateRangeQuery.gte(startDateStr);
            }
            if (!Strings.isNullOrEmpty(endDateStr)) {
                DateUtil.validDateFormat(endDateStr);
                dateRangeQuery.lte(endDateStr);
            }
            filterBoolQueryBuilder.must(dateRangeQuery);
        }

        QueryBuilder searchStringQueryBuilder = null;
        String searchString = searchBean.getSearchString();
        if (!Strings.isNullOrEmpty(searchString)) {
            // Trimmed text is matched against _log with AND as the default operator, so "timeout
            // user42" matches only logs holding both terms; lenient makes format errors be ignored
            // instead of failing the request.
            String finalQueryString = searchString.trim();
            searchStringQueryBuilder = QueryBuilders.simpleQueryStringQuery(finalQueryString)
                    .field("_log")
                    .analyzeWildcard(true)
                    .flags(SimpleQueryStringFlag.ALL)
                    .lenient(true)
                    .defaultOperator(Operator.AND)
                    .useAllFields(false);
        } else {
            // Without search text this clause lets every log through, leaving the filtering to the
            // conditions added after it.
            searchStringQueryBuilder = QueryBuilders.matchAllQuery();
        }
        filterBoolQueryBuilder.must(searchStringQueryBuilder);

        applyCustomConditionToQueryBuilder(filterBoolQueryBuilder, searchBean.getCustomConditionList());

        String ip = searchBean.getIp();
        if (!Strings.isNullOrEmpty(ip)) {
            filterBoolQueryBuilder.must(QueryBuilders.termsQuery("_ip", ip));
        }
    }

    /**
     * Adds one must clause per condition. A non-empty term wins and becomes a simple query string
     * on fieldKey. Otherwise gte, lte or both make a range on fieldKey; e.g. gte "100" with an
     * empty lte gives fieldKey >= 100. A condition with none of the three adds nothing, and a null
     * or empty list adds nothing.
     */
    private void applyCustomConditionToQueryBuilder(
            BoolQueryBuilder filterBoolQueryBuilder, List<CustomCondition> customConditionList) {
        if (customConditionList != null && customConditionList.size() > 0) {
            for (CustomCondition customCondition : customConditionList) {
                if (!Strings.isNullOrEmpty(customCondition.getTerm())) {
                    filterBoolQueryBuilder.must(QueryBuilders.simpleQueryStringQuery(customCondition.getTerm())
                            .field(customCondition.getFieldKey())
                            .analyzeWildcard(true)
                            .flags(SimpleQueryStringFlag.ALL)
                            .lenient(true)
                            .defaultOperator(Operator.AND)
                            .useAllFields(false));
                } else if (!Strings.isNullOrEmpty(customCondition.getGte())
                        || !Strings.isNullOrEmpty(customCondition.getLte())) {
                    RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(customCondition.getFieldKey());
                    if (!Strings.isNullOrEmpty(customCondition.getGte())) {
                        rangeQuery.gte(customCondition.getGte());
                    }
                    if (!Strings.isNullOrEmpty(customCondition.getLte())) {
                        rangeQuery.lte(customCondition.getLte());
                    }
                    filterBoolQueryBuilder.must(rangeQuery);
                }
            }
        }
    }

    /**
     * Fetches logs by document id across the given indices and types, newest first. It returns at
     * most 30 maps even when more ids are given, and ids with no matching document simply don't
     * appear.
     */
    @Override
    public List<Map<String, Object>> searchById(SearchByIdConditionWrapper conditionWrapper) {
        String[] indices = conditionWrapper.getIndex();
        String[] ids = conditionWrapper.getIdArray();
        String[] types = ElogSearchUtil.appendDefaultType(conditionWrapper.getType());
        QueryBuilder queryBuilder = QueryBuilders.idsQuery().addIds(ids);

        log.info(" search indices - " + Arrays.asList(indices).toString() + " | type - "
                + Arrays.asList(types).toString() + " | ids - " + Arrays.asList(ids).toString());

        SearchRequestBuilder searchRequestBuilder = client.prepareSearch()
                .setIndices(indices)
                .setIndicesOptions(IndexOptHelper.ignoreUnavailableIndicesOption)
                .setSource(getSearchSourceBuilder())
                .setTypes(types)
                .setQuery(queryBuilder)
                .setSearchType(SearchType.QUERY_THEN_FETCH)
                .addSort(COLLECT_TIME_DESC_SORT_BUILDER)
                .addSort(SORTED_ID_DESC_SORT_BUILDER)
                .setSize(30);
        log.info(" search json - {}", searchRequestBuilder.toString());
        SearchResponse response = searchRequestBuilder.execute().actionGet();
        return processSearchResponse(response);
    }

    /**
     * _sortedId is compared as a long, so ids order by number rather than as text, e.g. 9 before
     * 10; every map must carry a numeric _sortedId string, or Long.parseLong throws and the sort
     * is aborted.
     */
    private static class LogMapComparator implements Comparator<Map<String, Object>> {
        @Override
        public int compare(Map<String, Object> log1, Map<String, Object> log2) {
            // collectTime first, sortedId breaks ties
            int timeCompare = Long.compare(DateUtil.timeMillis((String) log1.get("_collectTime")), DateUtil.timeMillis((String) log2.get("_collectTime")));
            if (timeCompare != 0) {
                return timeCompare;
            }
            return Long.compare(Long.parseLong((String) log1.get("_sortedId")), Long.parseLong((String) log2.get("_sortedId")));

        }
    }

    /**
     * Finds the anchor log whose _sortedId equals logId in the appName index, then has the private
     * searchContext add up to size neighbours on each side. The assert runs only when JVM
     * assertions are enabled; when nothing matches, reading element 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public List<Map<String, Object>> searchContext(String appName, @NonNull String logId, int size) {
        // Rejects a null logId before any request is sent.
        if (logId == null) {
            throw new NullPointerException("logId");
        }
        QueryBuilder queryBuilder = QueryBuilders.termQuery("_sortedId", logId);
        SearchRequestBuilder searchRequestBuilder = client
                .prepareSearch()
                .setIndices(appName)
                .setQuery(queryBuilder)
                .setSearchType(SearchType.QUERY_THEN_FETCH);
        log.info(" search json - " + searchRequestBuilder.toString());
        SearchResponse response = searchRequestBuilder.execute().actionGet();
        long total = response.getHits().getTotalHits();
        SearchHit[] searchHitArray = response.getHits().getHits();
        //_sortedId保证唯一性
        assert total == 1l;
        //搜不到日志，直接抛异常
        SearchHit searchHit = searchHitArray[0];
        return searchContext(appName, searchHit, logId, size);
    }

    /**
     * Returns up to DEFAULT_SEARCH_ALARM_COUNT of the newest logs in the alarm's app index that
     * match the alarm's query and were collected within the last getDateRange() minutes. Each row
     * holds only _sortedId. Example: a dateRange of 15 gives _collectTime >= now-15m, evaluated in
     * UTC.
     */
    @Override
    public List<Map<String, Object>> alarmSearch(SearchAlarm searchAlarm) {
        BoolQueryBuilder finalQueryBuilder = QueryBuilders.boolQuery();

        QueryBuilder postFilter = ElogSearchUtil.getQueryBuilderBySearchAlarm(searchAlarm);
        finalQueryBuilder.must(postFilter);

        QueryBuilder timeQueryBuilder =
                QueryBuilders.rangeQuery("_collectTime").timeZone(TimeZone.getTimeZone("UTC").getID())
                        .from("now-" + searchAlarm.getDateRange() + "m");
        finalQueryBuilder.must(timeQueryBuilder);

        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(searchAlarm.getAppName())
                .setIndicesOptions(IndexOptHelper.ignoreUnavailableIndicesOption)
                .setTypes("elog")
                .setSearchType(SearchType.QUERY_THEN_FETCH)
                .setSource(SearchSourceBuilder.searchSource().fetchSource("_sortedId", ""))
                .setFrom(0)
                .setSize(ElogSearchUtil.DEFAULT_SEARCH_ALARM_COUNT)
                .addSort(COLLECT_TIME_DESC_SORT_BUILDER)
                .addSort(SORTED_ID_DESC_SORT_BUILDER)
                .setQuery(finalQueryBuilder);
        log.info("searchAlarm - [{}], alarmSearch - [{}]", searchAlarm, searchRequestBuilder.toString());
        SearchResponse response = searchRequestBuilder.execute().actionGet();
        List<Map<String, Object>> rows = processSearchResponse(response);
        log.info("searchAlarm log size: [{}]", rows.size());
        return rows;
    }

    /**
     * Keeps the hit order of the response, so the rows follow the request's sort.
     */
    private List<Map<String, Object>> processSearchResponse(SearchResponse response) {
        List<Map<String, Object>> rows = Lists.newArrayList();
        for (SearchHit searchHit : response.getHits().getHits()) {
            Map<String, Object> searchResult = searchHit.getSource();
            rows.add(processSingleMapLog(searchResult));
        }
        return rows;
    }

    /**
     * Returns the map unchanged; both the list results and the context anchor pass through this
     * one step.
     */
    private Map<String, Object> processSingleMapLog(Map<String, Object> searchResult) {
        return searchResult;
    }

    /**
     * Closes the client shared by all methods when the Spring container destroys this bean.
     */
    @PreDestroy
    public void close() {
        client.close();
    }
}
