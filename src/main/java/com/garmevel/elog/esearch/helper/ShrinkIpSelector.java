/*
 * Hands out the configured IPs round robin, e.g. with three IPs the calls return the first,
 * second, third, then the first again; the list must not be empty, or the first call fails.
 */
package com.garmevel.elog.esearch.helper;

import com.garmevel.elog.esearch.config.SearchConfigReader;

import java.util.List;

/**
 * 轮流选择一个机器做shrink操作
 */
public class ShrinkIpSelector {

    private final static List<String> ips = SearchConfigReader.config.getSearchConfig().getIps();

    private static int pointer = 0;

    private static int ipSize = ips.size();

    public final synchronized static String getShrinkIp() {

        String ip = ips.get(pointer);
        pointer ++;

        if (pointer >= ipSize) {

            pointer = pointer % ipSize;
        }
        return ip;
    }
}
