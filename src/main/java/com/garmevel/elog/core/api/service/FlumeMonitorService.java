/*
 * Flume monitor records through CoreService, plus lookup of IP-to-host mappings for an application
 * within a domain.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.bean.IpHostMappingBean;
import com.garmevel.elog.core.api.entity.FlumeMonitorBean;

import java.util.List;

public interface FlumeMonitorService extends CoreService<FlumeMonitorBean> {
    List<IpHostMappingBean> getIpListByAppAndDomainName(String applicationName, String domainName);
}
