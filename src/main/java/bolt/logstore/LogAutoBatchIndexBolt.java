/*
 * Forwards each incoming log map to a bulk-indexing service configured from BulkIndexConfig, and
 * emits nothing downstream. The service is built in prepare from the action count, the flush
 * interval in seconds, the size limit in megabytes and the concurrent request count. execute hands
 * it one record per tuple.
 */
package bolt.logstore;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Tuple;

import com.garmevel.elog.esearch.service.ElogBulkProcessService;

import config.BulkIndexConfig;

import java.util.Map;

import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量写入到ES中
 */
public class LogAutoBatchIndexBolt extends BaseRichBolt {
    private static final Logger log = LoggerFactory.getLogger(LogAutoBatchIndexBolt.class);
    /**
     * Transient and built in prepare because Storm serializes the bolt after construction and runs
     * prepare on the worker, so only the config object travels with the bolt.
     */
    private transient ElogBulkProcessService bulkProcessService;
    private OutputCollector outputCollector;

    public BulkIndexConfig bulkIndexConfig;


    public LogAutoBatchIndexBolt(BulkIndexConfig bulkIndexConfig) {
        this.bulkIndexConfig = bulkIndexConfig;
    }

    @Override
    public void prepare(Map conf, TopologyContext context, OutputCollector collector) {
        outputCollector = collector;
        bulkProcessService = new ElogBulkProcessService(
                bulkIndexConfig.getBulkActions(), TimeValue.timeValueSeconds(bulkIndexConfig.getFlushIntervalSeconds()),
                new ByteSizeValue(bulkIndexConfig.getBulkSizeMB(), ByteSizeUnit.MB),
                bulkIndexConfig.getConcurrentRequests());
    }

    @Override
    public void execute(Tuple input) {
        try {
            Map<String, Object> logMap = (Map<String, Object>)
                    input.getValueByField("singleMapLog");

            bulkProcessService.autoIndexBatchRecords(logMap);

        } catch (Throwable throwable) {
            // Any failure, including a missing field or a bad cast, is logged and swallowed so the
            // bolt keeps processing later tuples.
            log.error("", throwable);
        }
    }


    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {

    }
}
