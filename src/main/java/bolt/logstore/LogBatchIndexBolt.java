/*
 * Buffers incoming log tuples in a bounded queue and indexes them as one batch, flushing when the
 * queue is full and on every tick tuple. Each flush drains the queue and pulls the "singleMapLog"
 * map from each tuple in order. It then passes the list to ElogSearchOptService with callbacks
 * that ack or fail the matching tuples.
 */
package bolt.logstore;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Tuple;

import com.google.common.collect.Lists;
import com.garmevel.elog.esearch.service.ElogSearchOptService;

import config.ElogConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量写入到ES中
 */
public class LogBatchIndexBolt extends AbstractTickTupleBolt {
    private static final Logger log = LoggerFactory.getLogger(LogBatchIndexBolt.class);

    /**
     * Serves as both the batch size and the queue capacity; LinkedBlockingQueue rejects a value
     * below 1 in prepare with IllegalArgumentException.
     */
    private int QUEUE_MAX_SIZE;
    private OutputCollector outputCollector;

    private LinkedBlockingQueue<Tuple> tupleWaitQueue;
    private transient ElogSearchOptService searchOptService;

    public LogBatchIndexBolt(ElogConfig elogConfig) {
        super(elogConfig.getEmitFrequencyImMs(), TimeUnit.MILLISECONDS);
        this.QUEUE_MAX_SIZE = elogConfig.getIndexBatchSize();
    }

    @Override
    public void prepare(Map conf, TopologyContext context, OutputCollector collector) {
        this.outputCollector = collector;
        tupleWaitQueue = new LinkedBlockingQueue<>(QUEUE_MAX_SIZE);
        searchOptService = ElogSearchOptService.getInstance();
    }


    @Override
    protected void executeTuple(Tuple tuple) {
        // queue full: flush it first, then enqueue the tuple
        if (!tupleWaitQueue.offer(tuple)) {
            indexBatchTuple(tupleWaitQueue);
            // With capacity 500, the 501st tuple fails offer, the 500 queued tuples are drained
            // and sent, and this tuple starts the next batch; a tuple accepted by offer waits for
            // a later full queue or tick.
            tupleWaitQueue.add(tuple);
        }
    }

    private void indexBatchTuple(LinkedBlockingQueue<Tuple> logWaitIndexQueue) {
        try {
            if (!logWaitIndexQueue.isEmpty()) {
                List<Tuple> tupleList = Lists.newArrayListWithCapacity(logWaitIndexQueue.size());
                logWaitIndexQueue.drainTo(tupleList);
                List<Map<String, Object>> logList = tupleList.stream().map(tuple -> (Map<String, Object>)
                        tuple.getValueByField("singleMapLog")).collect(Collectors.toList());

                // The index i from the per-record callback addresses both logList and tupleList,
                // which share order because logList was mapped from tupleList; the last callback
                // acks every tuple in the batch.
                searchOptService.addBatchRecords(logList, (failed, i) -> {
                    Tuple tuple = tupleList.get(i);
                    if (failed)
                        failTuple(tuple);
                    else ackTuple(tuple);
                }, () -> ackAll(tupleList));
            }
        } catch (Throwable throwable) {
            log.error("batchIndexLog got an exception", throwable);
        }
    }

    private void ackAll(List<Tuple> tupleList) {
        tupleList.forEach(tuple -> ackTuple(tuple));
    }

    private void ackTuple(Tuple tuple) {
        outputCollector.ack(tuple);
    }

    private void failTuple(Tuple tuple) {
        outputCollector.fail(tuple);
    }

    @Override
    protected void executeTickTuple(Tuple tuple) {
        indexBatchTuple(tupleWaitQueue);
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {

    }
}
