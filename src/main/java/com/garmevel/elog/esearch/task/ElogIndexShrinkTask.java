/*
 * Finds indices carrying the shrink marker alias and submits a ShrinkIndexWork for each one that
 * IndexOptHelper reports as relocating to one node. An index that does not meet that condition
 * gets no work in this run.
 */
package com.garmevel.elog.esearch.task;

import com.garmevel.elog.esearch.helper.IndexOptHelper;

import java.util.List;

import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElogIndexShrinkTask extends AbstractElogIndexJob {
    private static final Logger log = LoggerFactory.getLogger(ElogIndexShrinkTask.class);

    private static final String ALIAS = IndexInTaskStats.pre_shrink;

    @Override
    protected void process(JobDataMap jobDataMap) {
        ImmutableOpenMap<String, List<AliasMetaData>> res = IndexOptHelper.findIndexByAlias(client,ALIAS);
        res.forEach(indexAliasMetasDataMapping -> {
            String index = indexAliasMetasDataMapping.key;
            log.info("find index [{}] to mark blockWrite", index);
            boolean conditionTrueOnShrink = IndexOptHelper.isIndexRelocatingToOneNode(client,index);
            if(conditionTrueOnShrink){
                submitWork(new TaskHolder.ShrinkIndexWork(index));
            }
        });
    }
}
