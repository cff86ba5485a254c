/*
 * Runs log searches against Elasticsearch through the client from ElogSearchUtil. getBaseSB builds
 * the shared query: a time-range filter on the bean's time field, plus query-string and range
 * conditions nested in one filter clause, sorted by time field then _sortedId. search adds
 * highlighting and paging, escapes every field, adjusts the time field's zone and returns "rows"
 * and "total". scrollSearch streams raw sources to a callback in windows of 1000 hits until the
 * hits run out or the count cap is met.
 */
package com.garmevel.elog.esearch.search;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.esearch.bean.ElogSearchBean;
import com.garmevel.elog.esearch.bean.QueryStringSearchCondition;
import com.garmevel.elog.esearch.bean.RangeSearchCondition;
import com.garmevel.elog.esearch.helper.IndexOptHelper;
import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.SimpleQueryStringFlag;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PortalSearchServiceImpl implements IElogSearchService<ElogSearchBean, Map>{

	private static final Logger log = LoggerFactory.getLogger(PortalSearchServiceImpl.class);
	/**
	 * Obtained once per instance and reused for every request.
	 */
	private Client client = ElogSearchUtil.getClient();

	private static final int SCROLL_WINDOW_COUNT = 1000;
	/**
	 * Cap on the scroll counter; the loop stops once logCount reaches it.
	 */
	private static final int MAX_SCROLL_COUNT = 50000;


	/*查询及分页*/
	@Override
	public Map search(ElogSearchBean searchBean) {
		SearchRequestBuilder sb = pageHighlightSB(searchBean);

		log.info("appName [{}], searchJson {}", searchBean.getEsIndex(), sb.toString());

		SearchResponse response = sb.execute().actionGet();
		SearchHits hits = response.getHits();
	    long tookInMillis = response.getTookInMillis();
		long totalHits = hits.getTotalHits();
		log.info("search tookInMillis [{}] totalHits [{}]", tookInMillis, totalHits);

		Map<String, Object> pageResult = Maps.newHashMap();
		long start = System.currentTimeMillis();

		List<Map> logMapList = Lists.newArrayList();
		hits.forEach(searchHit -> {
			Map<String, Object> finalLogMap = Maps.newHashMap();
			// Highlighted values take precedence. With numOfFragments 0 the whole field comes back
			// as one fragment, so fragment [0] holds the full value with the highlight tags.
			searchHit.getHighlightFields().forEach(((fieldName, highlightField) ->
					finalLogMap.put(fieldName, proProcessLogMap(highlightField.getFragments()[0].string()))
			));
			searchHit.getSource().forEach((key, value) -> {
				// Fields already set from a highlight are skipped, and null or empty values are
				// dropped. For example, source {msg: "", level: "INFO"} with no highlights yields
				// only level.
				if(!finalLogMap.containsKey(key) && !Objects.isNull(value) && !Strings.isNullOrEmpty(value.toString())) {
					finalLogMap.put(key, proProcessLogMap(value.toString()));
				}
			});
			processTimeFieldForTimeZone(finalLogMap, searchBean.getTimeField(), searchBean.getTimeZone());
			logMapList.add(finalLogMap);
		});
	    log.info("result process tookTime [{}]", System.currentTimeMillis() - start);
		pageResult.put("rows", logMapList);
		// total is the full match count, not the number of rows on this page.
		pageResult.put("total", totalHits);
		return pageResult;
	}
	
	private SearchRequestBuilder pageHighlightSB(ElogSearchBean searchBean) {
		List<String> hlFields = Lists.newArrayList();
		HighlightBuilder highlightBuilder = new HighlightBuilder();
		// Custom tags mark matches, and the maximal fragment size with zero fragments returns
		// whole values. requireFieldMatch false with "*" highlights matched terms in any field,
		// not only the queried ones.
		highlightBuilder.preTags("@elog-highlighted-field@").postTags("@/elog-highlighted-field@").fragmentSize(Integer.MAX_VALUE).numOfFragments(0).requireFieldMatch(false).field("*");
		// The consumer collects the fields of the conditions actually applied, which are then
		// added explicitly as highlight fields.
		SearchRequestBuilder srb = getBaseSB(searchBean, fieldName -> {
			hlFields.add(fieldName);
		});
		hlFields.forEach(field -> {
			highlightBuilder.field(field);
		});
		// from and size page the hits; from 20 with size 10 returns hits 21 to 30 in sort order.
		return srb.highlighter(highlightBuilder).setFrom(searchBean.getFrom()).setSize(searchBean.getSize());
	}

	
	private SearchRequestBuilder getBaseSB(ElogSearchBean searchBean) {
		return getBaseSB(searchBean , null);
	}
	
	private SearchRequestBuilder getBaseSB(ElogSearchBean searchBean , Consumer<String> highlightFieldConsumer) {
		String order = searchBean.getOrder();
		// An empty order defaults to desc. Any value other than exactly "desc" sorts ascending, so
		// "DESC" gives ASC.
		if(Strings.isNullOrEmpty(order)) {
			order = "desc";
		}
		final SortOrder sortOrder = "desc".equals(order) ? SortOrder.DESC : SortOrder.ASC;

	    // unmappedType long stops indices that lack the field from failing the sort; _sortedId
	    // orders hits with equal timestamps.
	    FieldSortBuilder timeSB = SortBuilders.fieldSort(searchBean.getTimeField()).order(sortOrder).unmappedType("long");
	    FieldSortBuilder sortedIdSB = SortBuilders.fieldSort("_sortedId").order(sortOrder).unmappedType("long");

	    BoolQueryBuilder finalQB = QueryBuilders.boolQuery();
		BoolQueryBuilder conditionFilterQB = QueryBuilders.boolQuery();
		// The inner bool is attached before it is filled; later filter calls on the same builder
		// still reach the final query. Filter context applies no scoring.
		finalQB.filter(conditionFilterQB);
		// add range filter
		RangeQueryBuilder dateRangeQB = QueryBuilders.rangeQuery(searchBean.getTimeField()).gte(searchBean.getStartTime()).lte(searchBean.getEndDate());
		String rangeTimeFormat = searchBean.getRangeTimeFormat();
		if(!Strings.isNullOrEmpty(rangeTimeFormat)) {
			dateRangeQB.format(rangeTimeFormat);
		}
		// The time zone is applied for every format except epoch_millis, including when no format
		// is set.
		if(!"epoch_millis".equals(rangeTimeFormat)){
			dateRangeQB.timeZone(searchBean.getTimeZone());
		}
		finalQB.filter(dateRangeQB);

		// 生成queryString条件
		searchBean.getBaseSearchConditions().forEach(condition -> {
			if(condition instanceof QueryStringSearchCondition) {
				QueryStringSearchCondition queryStringSearchCondition = (QueryStringSearchCondition) condition;
				String queryString = queryStringSearchCondition.getQueryString();
				// Blank query strings add neither a filter nor a highlight field. Every condition
				// is a filter, so all conditions must match together.
				if(!Strings.isNullOrEmpty(queryString) && !Strings.isNullOrEmpty(queryString.trim())) {
					// lenient ignores format mismatches on the field, and the AND operator
					// requires every term to match.
					conditionFilterQB.filter( QueryBuilders.simpleQueryStringQuery(queryString)
							.field(queryStringSearchCondition.getField())
							.analyzeWildcard(true)
							.flags(SimpleQueryStringFlag.ALL)
							.lenient(true)
							.defaultOperator(Operator.AND)
							.useAllFields(false));
					if(Objects.nonNull(highlightFieldConsumer)) {
						highlightFieldConsumer.accept(queryStringSearchCondition.getField());
					}
				}				
			}else if(condition instanceof RangeSearchCondition) {
				RangeSearchCondition rangeSearchCondition = (RangeSearchCondition) condition;
				RangeQueryBuilder rangeQuery = toRangeQuery(rangeSearchCondition);
				if(Objects.nonNull(rangeQuery)) {
                    conditionFilterQB.filter(rangeQuery);
					if(Objects.nonNull(highlightFieldConsumer)) {
						highlightFieldConsumer.accept(rangeSearchCondition.getField());
					}
				}
			}
		});
		
		// IndexOptHelper's option skips unavailable indices instead of failing; the search times
		// out after 30 seconds.
		return client.prepareSearch(searchBean.getEsIndex()).setTypes(searchBean.getEsType())
			.setSearchType(SearchType.QUERY_THEN_FETCH)
			.setQuery(finalQB)
			.setTimeout(TimeValue.timeValueSeconds(30))
			.setIndicesOptions(IndexOptHelper.ignoreUnavailableIndicesOption)
			.addSort(timeSB)
			.addSort(sortedIdSB);
	}

	private void processTimeFieldForTimeZone(Map<String, Object> finalLogMap, String timeField, String timeZone) {
		// Every map value here is an escaped String, so the cast holds; a missing time field is
		// left as is.
		String timeValue = (String) finalLogMap.get(timeField);
		if(!Strings.isNullOrEmpty(timeValue)){
			String zonedTime = DateUtil.recoverDateByTimeZone(timeValue, timeZone);
			finalLogMap.put(timeField, zonedTime);
		}
	}

	private RangeQueryBuilder toRangeQuery(RangeSearchCondition rangeSearchCondition) {
		
		Object gte = rangeSearchCondition.getGte();
		Object lte = rangeSearchCondition.getLte();
		
		// A bound counts only when non-null and non-blank after trimming. With neither bound, null
		// is returned and the caller adds nothing. Given gte "10" and lte " ", the range has only
		// gte 10.
		if((Objects.nonNull(gte) && !Strings.isNullOrEmpty(gte.toString().trim())) || 
				(Objects.nonNull(lte) && !Strings.isNullOrEmpty(lte.toString().trim()))){// 两个条件都为空，直接忽略这个范围查询
			RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(rangeSearchCondition.getField());
			if(Objects.nonNull(gte) && !Strings.isNullOrEmpty(gte.toString().trim())){
				rangeQuery.gte(gte);
			}
			if(Objects.nonNull(lte) && !Strings.isNullOrEmpty(lte.toString().trim())){
				rangeQuery.lte(lte);
			}
			return rangeQuery;
		}
		return null;
	}

	
	public void scrollSearch(ElogSearchBean elogSearchBean, BiConsumer<HashMap<String, Object>, Integer> logMapConsumer) {
		// Uses the base query without highlighting or paging, reading 1000 hits per scroll window.
		SearchRequestBuilder baseSRB = getBaseSB(elogSearchBean).setSize(SCROLL_WINDOW_COUNT);
		// Starts at 1, so the consumer receives a 1-based position for each hit.
		int logCount = 1;
		SearchRequestBuilder finalSRB = baseSRB.setScroll(TimeValue.timeValueSeconds(60)).setSize(SCROLL_WINDOW_COUNT);
		log.info("scroll search json - {}", finalSRB.toString());
		SearchResponse scrollResp = finalSRB.get();
		do {
			SearchHit[] hits = scrollResp.getHits().getHits();
			for (SearchHit hit : hits) {
				logMapConsumer.accept((HashMap<String, Object>) hit.getSource(), logCount++);
			}
			// Each request renews the scroll keep-alive for 60 seconds.
			scrollResp = client
					.prepareSearchScroll(scrollResp.getScrollId())
					.setScroll(new TimeValue(60000))
					.execute()
					.actionGet();
			// stop when there are no more hits or the maximum count is reached
		} while (scrollResp.getHits().getHits().length != 0 && logCount<MAX_SCROLL_COUNT);
		// the server-side scroll context is released rather than left to its keep-alive
		client.prepareClearScroll().addScrollId(scrollResp.getScrollId()).get();
	}
	
	
}
