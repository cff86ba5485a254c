package com.alibaba.jstorm.flux.api;

import backtype.storm.generated.StormTopology;

import java.util.Map;

/**
 * As an alternative to defining a topology via YAML, you can supply a class that creates and returns a {@link
 * backtype.storm.generated.StormTopology} object.
 * <p/>
 * The Object returned must have only the <code>getTopology</code> method defined, but can implement the
 * <code>TopologySource</code> interface for code completion in your IDE.
 * <p/>
 * In Java:
 *
 * <pre>
 *  public StormTopology getTopology(Map<String, Object> config){
 *      TopologyBuilder builder = new TopologyBuilder();
 *
 *      return builder.createTopology();
 *  }
 *
 * </pre>
 */
public interface TopologySource{

    /**
     * Should create and return a {@link backtype.storm.generated.StormTopology} object.
     */
    StormTopology getTopology(Map<String, Object> config);

}
