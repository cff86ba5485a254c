/*
 * Start-and-stop contract for components; either step may throw any exception.
 */
package com.garmevel.elog.common.component;

public interface LifeCycle {

    void start() throws Exception;

    void stop() throws Exception;
}
