/*
 * Defines Elasticsearch index lifecycle steps as inner work objects that share this holder's
 * client, submitWork, lock and record service: rolling over a write alias, blocking writes on a
 * daily index, shrinking it, moving an alias, deleting the source, force-merging the target and
 * updating its settings. Rollover, block-write and shrink only tag their index with a marker alias
 * (elog-pre-blockwrite, elog-pre-shrink, elog-pre-movealias) and record the step. Moving an alias
 * is what submits the delete and the force merge, and a finished force merge submits the replica
 * update. Each step records its success through rolloverTaskRecordService only after the cluster
 * acknowledges it. Failed steps either call handlerException or throw ElogCommonException.
 */
package com.garmevel.elog.esearch.task;

import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.core.api.service.RolloverTaskRecordService;
import com.garmevel.elog.esearch.helper.IndexNamingHelp;
import com.garmevel.elog.esearch.helper.IndexOptHelper;
import com.garmevel.elog.esearch.task.work.AbstractWork;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.forcemerge.ForceMergeRequest;
import org.elasticsearch.action.admin.indices.forcemerge.ForceMergeResponse;
import org.elasticsearch.action.admin.indices.rollover.RolloverRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.shrink.ShrinkRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Inner works are non-static, so each one reaches this holder's client, submitWork, lock and
 * record service, and a TaskHolder instance must exist before any can be created.
 */
public class TaskHolder extends SearchTaskExecutor {

    final private static Logger log = LoggerFactory.getLogger(TaskHolder.class);

    @Autowired
    private RolloverTaskRecordService rolloverTaskRecordService;

    /**
     * Shared by every BlockWriteIndexWork of this holder, so only one block-write settings update
     * runs at a time; no other work in this class takes it.
     */
    private Lock indexShardRelocatingLock = new ReentrantLock();

    /**
     * Deletes one index and, once the cluster acknowledges, drops it from the rollover records.
     */
    public class DeleteIndexWork extends AbstractWork {
        private String index;

        public DeleteIndexWork(String index) {
            this.index = index;
        }

        @Override
        public void doExecute() {

            log.debug("try to delete index [{}]", index);
            if (IndexOptHelper.deleteIndex(client, index).isAcknowledged()) {
                log.info("delete index [{}] success", index);
                rolloverTaskRecordService.deleteIndex(index);
            } else {
                log.error("delete index [{}] fail", index);
                // An empty message skips the extra log line; the work is still sent to retry
                // unless it already is a retry.
                handlerException("", this);
            }

        }
    }

    /**
     * Makes a daily index write-blocked and tags it with elog-pre-shrink.
     */
    public class BlockWriteIndexWork extends AbstractWork {
        private String dailyIndex;
        private String index;

        public BlockWriteIndexWork(String dailyIndex, String index) {
            this.dailyIndex = dailyIndex;
            this.index = index;
        }

        /**
         * Leaves index null, which then shows only in the log lines and failure message, since the
         * setting, alias and record all use dailyIndex.
         */
        public BlockWriteIndexWork(String dailyIndex) {
            this.dailyIndex = dailyIndex;
        }

        @Override
        public void doExecute() {
            // Acquired before the try so the finally unlocks only a lock actually held; it is
            // released on both the return and the throw path.
            indexShardRelocatingLock.lock();
            try {
                log.debug("try to set index block write, index [{}] dailyIndex[{}]", index, dailyIndex);
                UpdateSettingsResponse updateSettingsResponse = IndexOptHelper.updateBlockWriteSetting(client, dailyIndex);
                if (updateSettingsResponse.isAcknowledged()) {
                    log.info("set index block write success, index [{}] dailyIndex[{}]", index, dailyIndex);
                    IndexOptHelper.addAlias(client, dailyIndex, "elog-pre-shrink");
                    // The base index name is derived from dailyIndex rather than taken from the
                    // index field, so the record is correct with either constructor.
                    rolloverTaskRecordService.blockWrite(IndexNamingHelp.getIndexOfDailyIndex(dailyIndex), dailyIndex);
                    return;
                }
                // Reached only when the update is not acknowledged; the exception leaves
                // doExecute, and AbstractWork.execute routes it to retry handling.
                throw new ElogCommonException("block index [{" + index + "}], dailyIndex {" + dailyIndex + "} failure");
            } finally {
                indexShardRelocatingLock.unlock();
            }

        }
    }

    public class ForceMergeWork extends AbstractWork {

        private String index;

        public ForceMergeWork(String index) {
            this.index = index;
        }

        @Override
        public void doExecute() {

            log.debug("try to forceMerge index [{}]", index);
            ForceMergeRequest request = new ForceMergeRequest(index);
            // Merges down to one segment per shard; the blocking call below waits up to 60 minutes
            // for the result.
            request.maxNumSegments(1);
            ForceMergeResponse response = client.admin().indices().forceMerge(request).actionGet(TimeValue.timeValueMinutes(60));
            // Any shard that did not merge fails the whole step, e.g. 5 total shards with 4
            // successful throws here, so neither the replica update nor the record happens.
            if (response.getTotalShards() != response.getSuccessfulShards()) {
                log.error("forceMerge index [{}] failure", index);
                throw new ElogCommonException("totalShards unequal successfulShards");
            }
            log.info("forceMerge index [{}] success", index);
            //forceMerge 完成后将副本数调整为 1
            submitWork(new UpdateSettingWork(index, IndexOptHelper.setReplicasToOne()));
            rolloverTaskRecordService.forceMerge(index);
        }
    }


    /**
     * Applies whatever settings it is given, but on success always records a replica recovery,
     * whichever settings were passed.
     */
    public class UpdateSettingWork extends AbstractWork {

        private String index;
        private Settings settings;

        public UpdateSettingWork(String index, Settings settings) {
            this.index = index;
            this.settings = settings;
        }

        @Override
        public void doExecute() {

            UpdateSettingsRequest request = new UpdateSettingsRequest(settings, index);

            // The guard avoids building the settings map when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("try to update index setting index [{}], settings [{}]", index, settings.getAsMap());
            }
            boolean res = client.admin().indices().updateSettings(request).actionGet().isAcknowledged();
            if (res) {
                log.info("update index setting success index [{}], settings [{}]", index, settings.getAsMap());
                rolloverTaskRecordService.recoverReplicas(index);
                return;
            }
            throw new ElogCommonException("update setting failure, index[" + index + "] settings[" + settings.getAsMap() + "]");
        }
    }

    public class ShrinkIndexWork extends AbstractWork {

        private String sourceIndex;
        private String targetIndex;

        public ShrinkIndexWork(String dailyIndex) {
            this.sourceIndex = dailyIndex;
            // The shrink target name is derived from the daily index through getReadAlias.
            this.targetIndex = IndexNamingHelp.getReadAlias(sourceIndex);
        }

        @Override
        public void doExecute() {

            log.info("try to shrink dailyIndex [{}] to targetIndex [{}] ", sourceIndex, targetIndex);

            final ShrinkRequest shrinkRequest = IndexOptHelper.createShrinkRequest(targetIndex, sourceIndex);
            // The outcome arrives through callbacks: the first receives the acknowledgement flag,
            // the second any exception, and both send failures to handlerException.
            IndexOptHelper.processShrink(client, shrinkRequest, (shrinkAcked) -> {
                if (shrinkAcked) {
                    log.info("shrink index success, dailyIndex [{}], targetIndex [{}]", sourceIndex, targetIndex);
                    // Tags the source, not the new target, with the marker alias.
                    IndexOptHelper.addAlias(client, sourceIndex, "elog-pre-movealias");
                    rolloverTaskRecordService.shrink(IndexNamingHelp.getIndexOfDailyIndex(sourceIndex), sourceIndex, targetIndex);
                } else {
                    log.error("shrink ack failure, sourceIndex [{}], targetIndex [{}]", sourceIndex, targetIndex);
                    handlerException("", this);
                }
            }, (e) -> {
                log.error("shrink failure for exception, sourceIndex [{}], targetIndex [{}]", sourceIndex, targetIndex);
                handlerException(e, this);
            });

        }
    }

    public class RolloverIndexWork extends AbstractWork {

        private String index;
        private String writePointerIndex;

        public RolloverIndexWork(String index) {
            this.index = index;
            this.writePointerIndex = IndexNamingHelp.getWriteAlias(index);
        }

        public RolloverIndexWork(String index, String writePointerIndex) {
            this.index = index;
            this.writePointerIndex = writePointerIndex;
        }

        @Override
        public void doExecute() {
            // Rollovers that synchronize on the same write-alias String object run one at a time
            // in this JVM, covering building the request and handing it to processRollover.
            synchronized (writePointerIndex) {

                RolloverRequest rolloverRequest = IndexOptHelper.getRolloverRequest(client, writePointerIndex, index);

                IndexOptHelper.processRollover(client, rolloverRequest, (rolloverResponse) -> {
                    final boolean isRolledOver = rolloverResponse.isRolledOver();
                    // A response that did not roll over, for example because no rollover condition
                    // was met, is neither tagged nor recorded.
                    if (isRolledOver) {
                        String oldIndex = rolloverResponse.getOldIndex();
                        String newIndex = rolloverResponse.getNewIndex();
                        log.info("success rollover oldIndex: {}, newIndex: {}, conditionStatus: {}", oldIndex, newIndex, rolloverResponse.getConditionStatus().toString());

                        // Tags the retired index with elog-pre-blockwrite, then records the old
                        // and new names against the base index.
                        IndexOptHelper.addAlias(client, oldIndex, "elog-pre-blockwrite");
                        rolloverTaskRecordService.rollover(index, oldIndex, newIndex);
                    }
                }, (e) -> {
                    log.error("rollover index: {}, writePointerIndex: {} got an exception", index, writePointerIndex);
                    handlerException(e, this);
                });
            }
        }
    }

    /**
     * Moves an alias from the source index to the target index in one aliases request.
     */
    public class MoveAliasIndexTask extends AbstractWork {

        private String alias;
        private String targetIndex;
        private String sourceIndex;

        public MoveAliasIndexTask(String alias, String targetIndex, String sourceIndex) {

            this.alias = alias;
            this.targetIndex = targetIndex;
            this.sourceIndex = sourceIndex;
        }

        @Override
        public void doExecute() {

            if (log.isDebugEnabled()) {
                log.debug("try to move alias [{}] from index [{}] to index [{}]", alias, sourceIndex, targetIndex);
            }

            IndicesAliasesRequest request = new IndicesAliasesRequest();
            IndicesAliasesRequest.AliasActions addAliasActions = IndicesAliasesRequest.AliasActions.add().index(targetIndex).alias(alias);
            IndicesAliasesRequest.AliasActions removeAliasActions = IndicesAliasesRequest.AliasActions.remove().index(sourceIndex).alias(alias);
            // Add and remove go in a single aliases request, which Elasticsearch applies
            // atomically, so the alias is never left on neither or both indices.
            request.addAliasAction(addAliasActions).addAliasAction(removeAliasActions);

            client.admin().indices().aliases(request, IndexOptHelper.getElogAckActionListener(acked -> {
                if (acked) {
                    log.info("move alias action success, targetIndex [{}] sourceIndex [{}] alias [{}]", targetIndex, sourceIndex, alias);
                    // The source is deleted only after the alias has left it, and the target's
                    // force merge is queued only after the alias points at it.
                    submitWork(new DeleteIndexWork(sourceIndex));
                    //索引移动成功再允许 forceMerge
                    submitWork(new ForceMergeWork(targetIndex));
                    rolloverTaskRecordService.moveAlias(alias, sourceIndex, targetIndex);
                    return;
                }
                throw new ElogCommonException("move alias [" + alias + "] from [" + sourceIndex + "]  to [" + targetIndex + "] ack failure");
            }, e -> handlerException(e, this)));

        }
    }

}
