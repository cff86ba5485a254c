/*
 * Queues log records into an Elasticsearch BulkProcessor, which sends them in batches over the
 * parent's shared transport client. The constructor runs the parent's init before it builds the
 * processor. autoIndexBatchRecords passes each record through the parent's addBulkRecord, which
 * resolves the write alias, and then into the processor. The inner listener logs each finished
 * batch: either the failed items and the count of indexed ones, or the exception that failed the
 * whole batch.
 */
package com.garmevel.elog.esearch.service;

import com.garmevel.elog.esearch.util.ElogSearchUtil;

import java.util.Arrays;
import java.util.Map;

import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElogBulkProcessService extends ElogSearchOptService {

    private static final Logger log = LoggerFactory.getLogger(ElogBulkProcessService.class);

    private BulkProcessor bulkProcessor;

    public ElogBulkProcessService(int bulkActions, TimeValue flushInterval,
                                  ByteSizeValue bulkSize, int concurrentRequests) {

        // Sets the index template service, which Spring does not inject here, so a write alias can
        // be created when a record names a new index.
        super.init();

        // The processor flushes once bulkActions requests are queued, bulkSize bytes are reached
        // or flushInterval passes. A rejected batch is retried up to 3 times, starting with a 100
        // ms delay.
        bulkProcessor = BulkProcessor.builder(client, new ElogBulkProcessorListener())
                .setBulkActions(bulkActions)
                .setFlushInterval(flushInterval)
                .setBulkSize(bulkSize)
                .setBackoffPolicy(
                        BackoffPolicy.exponentialBackoff(
                                TimeValue.timeValueMillis(100L), 3))
                .setConcurrentRequests(concurrentRequests)
                .build();

    }

    class ElogBulkProcessorListener implements BulkProcessor.Listener {

        @Override
        public void beforeBulk(long executionId, BulkRequest request) {
        }

        @Override
        public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
            long tookInMillis = response.getTookInMillis();
            // Items that failed, such as on a mapping conflict, are logged with their reasons and
            // not counted as indexed.
            ElogSearchUtil.logBulkFailure(response);
            long numberOfActions = Arrays.stream(response.getItems()).filter(item -> !item.isFailed()).count();
            log.info("index [{}] logs spend [{}] ms estimatedSizeInBytes [{}]",
                    numberOfActions,
                    tookInMillis,
                    request.estimatedSizeInBytes()
            );
        }

        @Override
        public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
            if (failure instanceof NoNodeAvailableException) {
            }
            // Reached when the whole request could not be executed; this listener does not resend
            // its records.
            log.error("", failure);
        }
    }

    public void autoIndexBatchRecords(Map<String, Object> record) {
        // A record with no _es_index value is dropped with a warning and never reaches the
        // processor.
        addBulkRecord(record, indexRequest -> bulkProcessor.add(indexRequest));
    }

}
