/*
 * Adds an Elasticsearch client, taken from ElogSearchUtil when each instance is created.
 */
package com.garmevel.elog.esearch.task;

import com.garmevel.elog.esearch.util.ElogSearchUtil;

import org.elasticsearch.client.Client;

public class SearchTaskExecutor extends TaskExecutor {

    protected Client client = ElogSearchUtil.getClient();

}
