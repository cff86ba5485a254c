/*
 * Builds Elasticsearch index, alias and template names by joining the prefixes in Index and
 * Template with an application index name. For "app": write alias write_app, read alias read_app,
 * custom template custom_template_app matching elog_app-*, and default template
 * default_template_elog. Daily indices get date-math names, and getIndexOfDailyIndex turns a
 * concrete daily name back into the application name.
 */
package com.garmevel.elog.esearch.helper;

public class IndexNamingHelp {

	public static final String getElogTemplateMatcher() {
		return Template.DEFAULT_TEMPLATE_MATCHER;
	}

	public static final String getElogTemplateName() {
		return Index.DEFAULT_TEMPLATE_STARTER + "elog";
	}

	public static final String getCustomTemplateMatcher(String index) {
		return Index.ELOG_INDEX_STARTER + index + Index.CUSTOM_TEMPLATE_MATCHER;
	}

	public static final String getCustomTemplateName(String index) {
		return Index.CUSTOM_TEMPLATE_STARTER + index;
	}

	public static final String getWriteAlias(String index) {
		return Index.WRITE_INDEX_STARTER + index;
	}

	public static final String getReadAlias(String index) {
		return Index.READ_INDEX_STARTER + index;
	}

	/**
	 * The index of a daily index: "app" for elog_app-20261215-000002.
	 */
	public static final String getIndexOfDailyIndex(String dailyIndex) {
		// Only the last two hyphens are removed, so hyphens inside the name survive:
		// elog_my-app-20261215-000002 gives elog_my-app-20261215 here and then my-app. A name with
		// no '-' makes lastIndexOf return -1, and substring throws.
		String withoutTail = dailyIndex.substring(0, dailyIndex.lastIndexOf('-'));
		return withoutTail.substring(Index.ELOG_INDEX_STARTER.length(), withoutTail.lastIndexOf('-'));
	}

	/**
	 * 使用Elasticsearch数据滚动功能 index 索引名称 rollover追加参数
	 */
	public static final String getInitDailyIndex(String index, String rolloverAppender) {
		// Angle brackets mark Elasticsearch date math; {now/d{YYYYMMdd}} rounds the current time
		// down to the day, and the numeric tail is what rollover increments.
		return "<" + Index.ELOG_INDEX_STARTER + index + "-{now/d{YYYYMMdd}}-" + rolloverAppender + ">";
	}
	
	public static final String getInitDailyIndex(String index) {
		return getInitDailyIndex(index, Index.FIRST_ROLLOVER_DAILY_INDEX_TAIL_APPENDER);
	}

	public static class Template {

		public static final String ALL_ELOG_TEMPLATE_NAME_MATCHER = "elog-*";
		/**
		 * 日志收集端默认索引模板的名称
		 */
		public static final String DEFAULT_TEMPLATE_NAME = "elog-default";
		/**
		 * 配置的模板需要覆盖的索引名称
		 */
		public static final String DEFAULT_TEMPLATE_MATCHER = Index.ELOG_INDEX_STARTER + "*";
		
		/**
		 * CDN全部日志索引模板的名称
		 */
		public static final String CDN_TEMPLATE_NAME = "elog-cdn";
		
		/**
		 * CDN日志索引模板需要覆盖的全部的CDN日志索引
		 */
		public static final String CDN_TEMPLATE_MATCHER = Index.ELOG_INDEX_STARTER + "cdn-*";
		
		/**
		 * The CDN template gets the highest order, so its settings override the default template
		 * on elog_cdn-* indices, which elog_* also matches.
		 */
		public static class Order {
			public static final int DEFAULT = 0;
			public static final int CUSTOM = 1;
			public static final int CDN = 2;
		}

		/**
		 * Unlike the outer getCustomTemplateName, which gives custom_template_<index>, this gives
		 * elog-<appName>, which ALL_ELOG_TEMPLATE_NAME_MATCHER covers.
		 */
		public static final String getCustomTemplateName(String appName) {
			return "elog-" + appName;
		}

		public static final String getCustomTemplateMatcher(String appName) {
			// The "-20" part matches only indices whose next segment begins with 20, such as dated
			// daily indices.
			return Index.ELOG_INDEX_STARTER + appName + "-20*";
		}

	}

	public static class Index {
		public static final String FIRST_ROLLOVER_DAILY_INDEX_TAIL_APPENDER = "000001";
		public static final String ELOG_INDEX_STARTER = "elog_";
		public static final String WRITE_INDEX_STARTER = "write_";
		public static final String READ_INDEX_STARTER = "read_";
		// 自定义和默认模板名称前缀共用的部分
		private static final String TEMPLATE_STARTER = "template_";
		public static final String CUSTOM_TEMPLATE_MATCHER = "-*";
		public static final String DEFAULT_TEMPLATE_MATCHER = Index.ELOG_INDEX_STARTER + "*";
		public static final String CUSTOM_TEMPLATE_STARTER = "custom_" + TEMPLATE_STARTER;
		public static final String DEFAULT_TEMPLATE_STARTER = "default_" + TEMPLATE_STARTER;
	}

}
