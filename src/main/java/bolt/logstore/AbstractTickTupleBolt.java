/*
 * Splits a Storm bolt's input into periodic tick tuples and ordinary tuples, and sends each kind
 * to its own abstract handler. The constructor turns the period into milliseconds once.
 * getComponentConfiguration then reports that period to JStorm, which makes the framework emit the
 * ticks.
 */
package bolt.logstore;

import backtype.storm.Config;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Tuple;
import backtype.storm.utils.TupleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A bolt that asks JStorm for tick tuples every given period; ticks go to executeTickTuple, all
 * other tuples to executeTuple.
 */
public abstract class AbstractTickTupleBolt extends BaseRichBolt {

    private final long tickFrequencyInMs;

    public AbstractTickTupleBolt(long tickFrequency, TimeUnit timeUnit) {
        this.tickFrequencyInMs = timeUnit.toMillis(tickFrequency);
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        Map<String, Object> conf = new HashMap<>();
        // JStorm reads the millisecond key before the seconds one.
        conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_MS, (int) tickFrequencyInMs);
        return conf;
    }

    @Override
    public void execute(Tuple tuple) {
        // BaseRichBolt acks nothing by itself, so each handler must ack its own tuple.
        if (TupleUtils.isTick(tuple)) {
            executeTickTuple(tuple);
        } else {
            executeTuple(tuple);
        }
    }

    protected abstract void executeTuple(Tuple tuple);

    protected abstract void executeTickTuple(Tuple tuple);
}
