/*
 * Topic names, a file-name separator and the log levels shown in graphs.
 */
package com.garmevel.elog.common.config;

public class GlobalConstants {

    //alarm topic
    public static final String Alarm_Result_Topic = "Alarm_Result_Topic";

    public static final String Metrics_Count_Topic = "Metrics_Count_Topic";

    public static final String Flume_Monitor_Topic = "flumeMonitor";
    public static final String Flume_Error_Log_Topic = "flumeAgentErrorLog";

    public static final String RRD_FILE_SPLIT = ".";

    /**
     * Starts with "ALL", then the levels from DEBUG to ERROR.
     */
    public static final String[] GRAPH_LOG_LEVELS_DEFINE = new String[]{"ALL", "DEBUG", "INFO", "WARN", "ERROR"};
}
