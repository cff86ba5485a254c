/*
 * MyBatis mapper for Flume error logs, using only the CoreMapper operations.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.FlumeErrorLog;

public interface FlumeErrorLogMapper extends CoreMapper<FlumeErrorLog> {

}
