/*
 * MyBatis mapper for monitor configs, adding an unfiltered read of every config to CoreMapper.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.MonitorConfig;

import java.util.List;

public interface MonitorConfigMapper extends CoreMapper<MonitorConfig> {

    List<MonitorConfig> getAllConfig();


}
