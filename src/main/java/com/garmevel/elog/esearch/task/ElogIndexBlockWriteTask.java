/*
 * Finds every index carrying the block-write marker alias and submits one BlockWriteIndexWork per
 * index to the shared pool. Each key of the map returned by findIndexByAlias is used as an index
 * name. The lookup runs on the calling thread; the marking itself runs as pool work.
 */
package com.garmevel.elog.esearch.task;

import com.garmevel.elog.esearch.helper.IndexOptHelper;

import java.util.List;

import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElogIndexBlockWriteTask extends AbstractElogIndexJob {
    private static final Logger log = LoggerFactory.getLogger(ElogIndexBlockWriteTask.class);

    private static final String ALIAS = IndexInTaskStats.pre_blockWrite;

    @Override
    protected void process(JobDataMap jobDataMap) {
        ImmutableOpenMap<String, List<AliasMetaData>> res = IndexOptHelper.findIndexByAlias(client,ALIAS);
        res.forEach(indexAliasMetasDataMapping -> {
            String index = indexAliasMetasDataMapping.key;
            log.info("find index [{}] to mark blockWrite", index);
            submitWork(new TaskHolder.BlockWriteIndexWork(index));
        });
    }
}
