/*
 * MyBatis mapper for Flume monitor beans, adding an unpaged list filtered by an example entity.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.FlumeMonitorBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FlumeMonitorBeanMapper extends CoreMapper<FlumeMonitorBean> {
    List<FlumeMonitorBean> getFlumeMonitorBeanList(@Param("entity") FlumeMonitorBean entity);
}
