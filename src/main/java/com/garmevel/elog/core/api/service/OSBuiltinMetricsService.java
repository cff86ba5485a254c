/*
 * CoreService bound to OSBuiltinMetrics, with no added methods.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.OSBuiltinMetrics;

public interface OSBuiltinMetricsService extends CoreService<OSBuiltinMetrics>{

}
