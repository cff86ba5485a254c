/*
 * Search contract from condition type T to result V, with a default that HTML-escapes log field
 * values.
 */
package com.garmevel.elog.esearch.search;

import com.google.common.html.HtmlEscapers;

public interface IElogSearchService<T, V>{

	/**
	 * 按照检索条件获取数据
	 *
	 * @param searchCondition
	 */
	V search(T searchCondition);


	/**
	 * 日志内容转义处理
	 *
	 * @param fieldValue 日志字段值
	 */
	default String proProcessLogMap(String fieldValue) {
		return HtmlEscapers.htmlEscaper().escape(fieldValue);
	}

}
