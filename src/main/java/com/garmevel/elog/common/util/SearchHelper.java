/*
 * Maps an application name to its search index name, unchanged.
 */
package com.garmevel.elog.common.util;

public class SearchHelper {


    public static String getIndexName(String appName) {
        return appName;
    }

}
