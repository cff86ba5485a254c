/*
 * Monitor config access through CoreService, plus an unpaged full listing.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.MonitorConfig;

import java.util.List;

public interface MonitorConfigService extends CoreService<MonitorConfig> {

    List<MonitorConfig> getAllConfig();

}
