/*
 * MyBatis mapper for OS built-in metrics, using only the CoreMapper operations.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.OSBuiltinMetrics;

public interface OSBuiltinMetricsMapper extends CoreMapper<OSBuiltinMetrics> {

}
