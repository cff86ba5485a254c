/*
 * A callback with no argument and no result. Being a functional interface, it can be given as a
 * lambda.
 */
package com.garmevel.elog.core.function;

@FunctionalInterface
public interface ElogCallBack {
    public void exe();
}
