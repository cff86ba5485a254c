/*
 * RMS alarm config access through CoreService, plus one unpaged full listing.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.RMSAlarmConfig;

import java.util.List;

public interface RMSAlarmConfigService extends CoreService<RMSAlarmConfig> {
    List<RMSAlarmConfig> getAllAlarmConfig();
}
