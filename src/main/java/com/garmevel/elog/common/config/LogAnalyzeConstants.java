/*
 * Holds "_"-prefixed header, body and ES keys, ES field kinds and numeric type names, time-zone
 * defaults and a default log type.
 */
package com.garmevel.elog.common.config;

import com.google.common.collect.Lists;

import java.util.List;

public class LogAnalyzeConstants {
    /**
     * An offset string, while ES_DEFAULT_TIME_ZONE is a zone name; both denote zero offset.
     */
    public static final String DEFAULT_TIME_ZONE_ID = "+00:00";
    public static final String ES_DATE_FIELD = "date";
    public static final String ES_KEYWORD_FIELD = "keyword";
    public static final String ES_DEFAULT_FIELD = "default";
    /**
     * Prefix for every derived key in HEAD, BODY and ES; changing it renames all of them.
     */
    public static final String HEAD_STARTER = "_";
    public static final String ES_DEFAULT_TIME_ZONE = "UTC";
    /**
     * Same five names as ES_NUMBER_TYPE; keep the two in step.
     */
    public static final List<String> NUMBER_TYPE_LIST = Lists.newArrayList("integer", "long", "float", "double", "half_float");
    public static final String DEFAULT_LOG_TYPE="code";

    /**
     * Each key is "_" plus the CommonConstants.HEAD value; for example, _COLLECT_TIME is
     * "_collectTime" and _HOSTNAME is "_hostName".
     */
    public class HEAD {
        public static final String _COLLECT_TIME = LogAnalyzeConstants.HEAD_STARTER + CommonConstants.HEAD.COLLECT_TIME;
        public static final String _SORTED_ID = LogAnalyzeConstants.HEAD_STARTER + CommonConstants.HEAD.SORTED_ID;
        public static final String _APP_NAME = LogAnalyzeConstants.HEAD_STARTER + CommonConstants.HEAD.APP_NAME;
        public static final String _DOMAIN = LogAnalyzeConstants.HEAD_STARTER + CommonConstants.HEAD.DOMAIN;
        public static final String _IP = LogAnalyzeConstants.HEAD_STARTER + CommonConstants.HEAD.IP;
        public static final String _LOG_TYPE = LogAnalyzeConstants.HEAD_STARTER + CommonConstants.HEAD.LOG_TYPE;
        public static final String _HOSTNAME = LogAnalyzeConstants.HEAD_STARTER + CommonConstants.HEAD.HOST_NAME;
        public static final String _FILENAME = LogAnalyzeConstants.HEAD_STARTER + CommonConstants.HEAD.FILE_NAME;
    }

    public class BODY {
        /**
         * Resolves to "_log".
         */
        public static final String _LOG = LogAnalyzeConstants.HEAD_STARTER + "log";
    }

    public class ES {
        /**
         * INDEX and TYPE resolve to "_es_index" and "_es_type".
         */
        public static final String INDEX = LogAnalyzeConstants.HEAD_STARTER+"es_index";
        public static final String TYPE = LogAnalyzeConstants.HEAD_STARTER+"es_type";
    }

    public class ES_NUMBER_TYPE {
        public static final String INTEGER = "integer";
        public static final String LONG = "long";
        public static final String FLOAT = "float";
        public static final String DOUBLE = "double";
        public static final String HALF_FLOAT = "half_float";
    }
}
