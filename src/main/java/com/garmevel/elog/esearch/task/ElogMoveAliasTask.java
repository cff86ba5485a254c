/*
 * Handles indices carrying the move-alias marker. For each one it fetches the cluster state, reads
 * that index's metadata, and submits one MoveAliasIndexTask per alias whose name does not start
 * with "elog-pre-". Each task names the alias, the source index and the target index. The cluster
 * state request is synchronous and is made once per marked index.
 */
package com.garmevel.elog.esearch.task;

import com.garmevel.elog.esearch.helper.IndexOptHelper;

import java.util.List;

import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElogMoveAliasTask extends AbstractElogIndexJob {
    private static final Logger log = LoggerFactory.getLogger(ElogMoveAliasTask.class);

    private static final String ALIAS = IndexInTaskStats.pre_moveAlias;

    @Override
    protected void process(JobDataMap jobDataMap) {
        ImmutableOpenMap<String, List<AliasMetaData>> res = IndexOptHelper.findIndexByAlias(client, ALIAS);
        res.forEach(indexAliasMetasDataMapping -> {
            String index = indexAliasMetasDataMapping.key;
            log.info("find index [{}] to mark blockWrite", index);
            ClusterStateRequest request = new ClusterStateRequest();
            ClusterStateResponse response = client.admin().cluster().state(request).actionGet();

            ClusterState clusterState = response.getState();
            IndexMetaData indexMetaData = clusterState.getMetaData().index(index);
            // The target name is the source with a "read_" prefix, so "app-000003" gives
            // "read_app-000003".
            String readIndex = "read_" + index;
            // The index's own aliases (not the elog-pre-* markers) move to its shrunk copy.
            indexMetaData.getAliases().keysIt().forEachRemaining(alias -> {
                if (!alias.startsWith("elog-pre-")) {
                    submitWork(new TaskHolder.MoveAliasIndexTask(alias, readIndex, index));
                }
            });
        });
    }
}
