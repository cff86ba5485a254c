/*
 * Abstract base for Storm bolts that supplies an empty prepare, so a subclass must still give
 * execute and declareOutputFields, and override prepare for any setup.
 */
package bolt.base;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.base.BaseRichBolt;

import java.util.Map;

/**
 * 抽象bolt
 */
public abstract class AbstractMetricsBolt extends BaseRichBolt {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {

    }

    
}
