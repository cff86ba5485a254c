package com.alibaba.jstorm.flux.model;

/**
 * As an alternative form of topology definition, you may supply a class with a method that creates and returns a {@link
 * backtype.storm.generated.StormTopology} instance.
 *
 * @see com.alibaba.jstorm.flux.api.TopologySource
 */
public class TopologySourceDef extends ObjectDef {
    /**
     * Default applied when the source definition does not name a method.
     */
    public static final String DEFAULT_METHOD_NAME = "getTopology";

    /**
     * The method name to call to get a {@link backtype.storm.generated.StormTopology} instance.
     * <p/>
     * If this is not set, <code>getTopology</code> is used.
     */
    private String methodName = DEFAULT_METHOD_NAME;

    public String getMethodName() {
        return methodName;
    }

    /**
     * Passing null overwrites the default, since the default is only applied when the field is
     * initialised.
     */
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
