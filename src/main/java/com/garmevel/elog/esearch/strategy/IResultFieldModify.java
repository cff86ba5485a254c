/*
 * Contract for one step that rewrites entries of a log record map.
 */
package com.garmevel.elog.esearch.strategy;

import java.util.Map;

public interface IResultFieldModify {

    void doModify(Map<String,Object> logMap);
}
