/*
 * CoreService bound to FlumeErrorLog; it adds no methods.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.FlumeErrorLog;

public interface FlumeErrorLogService extends CoreService<FlumeErrorLog>{

}
