/*
 * MyBatis mapper for RMS alarm configs, adding an unfiltered list read to CoreMapper.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.RMSAlarmConfig;

import java.util.List;

public interface RMSAlarmConfigMapper extends CoreMapper<RMSAlarmConfig> {
    List<RMSAlarmConfig> getAllAlarmConfig();
}
