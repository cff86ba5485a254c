/*
 * Constants shared by the search module: keys of the search response, placeholder tags for
 * highlighted fields in search DSL, thread-name prefixes, job and trigger keys, index template
 * orders, names of bundled YAML settings files, and span-tree settings. The nested classes are
 * inner classes, but they hold only static final fields, so callers reach them as
 * SearchConstants.JobDataKey.SEARCH_ALARM and the like without any instance.
 */
package com.garmevel.elog.esearch.constant;

/**
 * @Description search constants
 */
public class SearchConstants {

    /**
     * search response returned 'total'
     */
    public static final String TOTAL = "total";
    /**
     * search response returned 'rows'
     */
    public static final String ROWS = "rows";
    /**
     * cluster left navigation
     */
    public static final String LEVEL_INDICES = "indices";
    /**
     * elog type
     */
    public static final String ES_TYPE_ELOG = "elog";

    /**
     * Single-element array wrapping ES_TYPE_ELOG, for calls that take types as an array.
     */
    public static final String[] ES_TYPE_ELOG_ARRAY = {ES_TYPE_ELOG};
    
	/**
	 * 检索dsl参数中高亮标签开始和结束的占位符
	 */
	public static final String HIGHLIGHT_FIELD_TAG_PRE = "@elog-highlighted-field@";
	public static final String HIGHLIGHT_FIELD_TAG_POST = "@/elog-highlighted-field@";
	
	/**
	 * 自定义线程池命名开头
	 */
	public static final String ELOG_TASK_THREAD_STARTER = "elog-task-";
	/**
	 * Starts with ELOG_TASK_THREAD_STARTER, so a prefix check on "elog-task-" matches threads from
	 * both the main and the retry pool.
	 */
	public static final String ELOG_TASK_RETRY_THREAD_STARTER = "elog-task-retry-";

    /**
     * Job data key
     */
    public class JobDataKey {
        public static final String SEARCH_ALARM = "searchAlarm";

        /**
         * 任务所放的组
         */
        public static final String ELOG_BUILD_IN_TRIGGER_GROUP = "elog-build-in";
        /**
         * 除了定时任务之外的任务会放到这个组里
         */
        public static final String ELOG_BUILD_IN_JOB_GROUP = "elog-build-in";
        /**
         * Trigger keys for rollover and clearing jobs; the trigger-group and job-group constants
         * above hold the same string, so triggers and jobs share one group name.
         */
        public static final String TRIGGER_INDEX_ROLLOVER = "index-rollover";
        public static final String TRIGGER_INDEX_CLEAR = "index-clear";
    }
    

    /**
     * index template order
     */
    public class Order {
        /**
         * Elasticsearch applies templates with a higher order later, and their settings override
         * lower ones, so these values let the default template override a custom one;
         * IndexNamingHelp.Template.Order gives the reverse values.
         */
        public static final int DEFAULT_TEMPLATE_ORDER = 1;
        public static final int CUSTOM_TEMPLATE_ORDER = 0;
    }
    /**
     * File names of the YAML settings for index creation, shrinking and templates.
     */
    public class EsConfigFile{
    	public static final String INDEX_CREATE_SETTING = "index-create-setting.yaml";
    	public static final String INDEX_SHRINK_SETTING = "index-shrink-setting.yaml";
    	/**
    	 * CDN日志的索引模板
    	 */
    	public static final String CDN_INDEX_SETTING = "cdn-index-template-setting.yaml";
    	public static final String DEFAULT_INDEX_TEMPLATE = "default-index-template.yaml";
    }
    /**
     * 检索时按照span树形结构展示所需要的配置参数
     */
    public class SPAN{
    	/**
    	 * 父span id字段对应的日志字段key
    	 */
    	public static final String PARENT_SPAN_ID_FIELD_KEY = "parentSpanId";
    	/**
    	 * parentSpanId=0表明无父span
    	 */
    	public static final String PARENT_SPAN_ID_MARK = "0";
    }
}
