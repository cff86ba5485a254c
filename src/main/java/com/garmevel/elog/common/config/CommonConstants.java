/*
 * Holds string keys for message headers and log body fields, a default alarm group id and the
 * UTF-8 charset.
 */
package com.garmevel.elog.common.config;

import java.nio.charset.Charset;

public class CommonConstants {
    /**
     * Same value as HEAD.APP_NAME; DOMAIN_KEY_IN_MSG likewise matches HEAD.DOMAIN.
     */
    public static final String APP_KEY_IN_MSG = "appName";
    public static final String DOMAIN_KEY_IN_MSG = "domain";

    //collect时间 即采集时间
    public static final String COLLECT_TIME = "collectTime";
    //磁盘文件读取时 已读位置
    public static final String SortedId = "sortedId";
    //消息所在的文件名
    public static final String LOG_SOURCE = "logSource";

    public static final String COMMA = ",";

    /**
     * Header key names. COLLECT_TIME and SORTED_ID repeat the top-level values, and
     * LogAnalyzeConstants.HEAD prefixes several of these with "_", so renaming one here renames
     * its derived key too.
     */
    public class HEAD {
        public static final String LOG_TYPE = "logType";
        public static final String COLLECT_TIME = "collectTime";
        public static final String FILE_NAME = "fileName";
        public static final String APP_NAME = "appName";
        public static final String DOMAIN = "domain";
        public static final String TOPIC = "topic";
        public static final String SORTED_ID = "sortedId";
        public static final String IP = "ip";
        public static final String HOST_NAME = "hostName";
        public static final String FILE_NODE = "fileNode";
        public static final String FILE_OFFSET = "fileOffset";
    }

    /**
     * Log body field names. The mixed-case values such as "MName" and "ExTrace" are exact,
     * case-sensitive keys.
     */
    public class LOG {
        public static final String LOGID = "logId";
        public static final String TIME = "time";
        public static final String IP = "ip";
        public static final String LEVEL = "level";
        public static final String MNAME = "MName";
        public static final String LNAME = "LName";
        public static final String LINE = "line";
        public static final String EXTRACE = "ExTrace";
        public static final String LANG = "Lang";
        public static final String EXT = "ext";
        public static final String SOURCE = "source";
    }

    public static final String defaultAlarmGroupId = "8aa8860d5b703969015b799efac50043";

    /**
     * Same charset as StandardCharsets.UTF_8; Charset.forName is resolved once, when the class is
     * initialized.
     */
    public static final Charset DEFAULT_UTF8_CHARSET = Charset.forName("UTF-8");

}
