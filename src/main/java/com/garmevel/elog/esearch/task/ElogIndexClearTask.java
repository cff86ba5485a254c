/*
 * Deletes indices whose collected data is older than each config's retention period. Each run
 * reloads the clear conditions from all log collect configs and submits one IndexClearWork per
 * condition. Each work asks Elasticsearch field stats which matching indices meet a _collectTime
 * constraint built from its cutoff. Every index reported is passed to
 * IndexOptHelper.processNotWriteIndex, whose callback submits a separate DeleteIndexWork, so the
 * check and each deletion run as their own pool tasks. Quartz does not run two instances of this
 * job at once.
 */
package com.garmevel.elog.esearch.task;

import com.google.common.collect.Lists;
import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.common.util.DateUtil;
import com.garmevel.elog.core.api.service.LogCollectConfigService;
import com.garmevel.elog.esearch.bean.IndexClearCondition;
import com.garmevel.elog.esearch.helper.IndexOptHelper;
import com.garmevel.elog.esearch.task.work.AbstractWork;

import java.util.List;
import java.util.Set;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.fieldstats.FieldStatsRequestBuilder;
import org.elasticsearch.action.fieldstats.FieldStatsResponse;
import org.elasticsearch.action.fieldstats.IndexConstraint;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@DisallowConcurrentExecution
@Service
public class ElogIndexClearTask extends AbstractElogIndexJob {
    private final static Logger log = LoggerFactory.getLogger(ElogIndexClearTask.class);

    /**
     * Kept across runs. If a refresh throws, the previous list stays in use, and before the first
     * successful refresh it is empty.
     */
    private List<IndexClearCondition> conditionList = Lists.newArrayList();

    @Autowired
    private LogCollectConfigService logCollectConfigService;

    @Override
    protected void process(JobDataMap jobDataMap) {
        freshConditionList();
        conditionList.forEach(indexClearCondition ->
        {
            // The callback defers deletion: each index that qualifies becomes its own
            // DeleteIndexWork.
            submitWork(new IndexClearWork(indexClearCondition, index -> {
                submitWork(new TaskHolder.DeleteIndexWork(index));
            }));
        });
    }

    private void freshConditionList() {
        try {
            conditionList = IndexClearCondition.create(logCollectConfigService.getAllConfig());

        } catch (Throwable t) {
            log.error("", t);
        }

    }

    /**
     * Single-method callback, so callers pass a lambda that receives the index name to delete.
     */
    public interface IndexDeleteCallBack {
        void execute(String indexName);
    }

    public class IndexClearWork extends AbstractWork {
        public static final String fieldName = "_collectTime";
        private String index;
        private String dateValue;

        private IndexDeleteCallBack callBack;

        public IndexClearWork(IndexClearCondition indexClearCondition, IndexDeleteCallBack callBack) {
            this.index = indexClearCondition.getIndex();
            // The cutoff is computed when the work is built, not when it runs, so a queued work
            // still uses the time it was submitted.
            this.dateValue = DateUtil.getNumHourBeforeNowAtUtc(indexClearCondition.getRetentionHour());
            this.callBack = callBack;
        }

        @Override
        public void doExecute() {
            IndexConstraint indexConstraint = IndexOptHelper.createIndexClearConstraint(fieldName, dateValue);
            // Stats are requested at index level so the response can be read per index name.
            FieldStatsRequestBuilder requestBuilder = client.prepareFieldStats()
                    .setLevel("indices")
                    .setIndices(index).setFields(fieldName).setIndexContraints(indexConstraint)
                    .setIndicesOptions(IndexOptHelper.ignoreUnavailableIndicesOption);

            requestBuilder.execute(new ActionListener<FieldStatsResponse>() {

                @Override
                public void onResponse(FieldStatsResponse fieldStatsResponse) {
                    // The keys are the indices whose _collectTime stats passed the constraint. An
                    // empty set means nothing is old enough.
                    Set<String> indexToDeleteSet = fieldStatsResponse.getIndicesMergedFieldStats().keySet();
                    if (!indexToDeleteSet.isEmpty()) {
                        log.info("submit index {} to delete ", indexToDeleteSet);

                        // Without a callback the candidates are only logged and nothing is
                        // deleted.
                        if (callBack != null) {
                            indexToDeleteSet.forEach(indexToDelete -> {
                                // The delete callback is reached only through
                                // processNotWriteIndex, once per candidate index.
                                IndexOptHelper.processNotWriteIndex(client, indexToDelete, (s) -> {
                                            callBack.execute(indexToDelete);
                                        }
                                );
                            });
                        } else {
                            log.info("callback unset, delete index {} action will discard", indexToDeleteSet);
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    throw new ElogCommonException(e);
                }

            });


        }
    }
}
