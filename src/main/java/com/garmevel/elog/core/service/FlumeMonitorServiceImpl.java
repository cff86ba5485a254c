/*
 * Transactional service for Flume monitor records, kept in FlumeMonitorBeanMapper with paging, id
 * lookup and save-as-insert-or-update. It also builds IP-to-label mappings for the agents that
 * match an application and domain.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garmevel.elog.core.api.bean.IpHostMappingBean;
import com.garmevel.elog.core.api.entity.FlumeMonitorBean;
import com.garmevel.elog.core.api.service.FlumeMonitorService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.FlumeMonitorBeanMapper;

import java.util.List;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class FlumeMonitorServiceImpl implements FlumeMonitorService {

    @Autowired
    private FlumeMonitorBeanMapper flumeMonitorBeanMapper;

    @Override
    public int getCountByPaging(FlumeMonitorBean flumeMonitorBean) {
        return flumeMonitorBeanMapper.getEntityCountByPaging(flumeMonitorBean);
    }

    @Override
    public List<FlumeMonitorBean> getEntityByPaging(int limit, int offset, FlumeMonitorBean flumeMonitorBean) {
        return flumeMonitorBeanMapper.getEntityByPaging(limit, offset, flumeMonitorBean);
    }

    @Override
    public FlumeMonitorBean getEntityById(String id) {
        return flumeMonitorBeanMapper.getEntityById(id);
    }

    @Override
    public int addNew(FlumeMonitorBean flumeMonitorBean) {
        // The generated id overwrites any id already on the bean.
        flumeMonitorBean.setId(UUIDHexGenerator.generate());
        return flumeMonitorBeanMapper.insert(flumeMonitorBean);
    }

    @Override
    public int updateById(FlumeMonitorBean flumeMonitorBean) {
        return flumeMonitorBeanMapper.updateEntityById(flumeMonitorBean);
    }

    @Override
    public int save(FlumeMonitorBean flumeMonitorBean) {
        Preconditions.checkNotNull(flumeMonitorBean, "entity flumeMonitorBean cannot be null");
        // A null or empty id means a new record. Any other id updates the existing row.
        if (Strings.isNullOrEmpty(flumeMonitorBean.getId())) {
            return addNew(flumeMonitorBean);
        } else {
            return updateById(flumeMonitorBean);
        }
    }

    @Override
    public int deleteById(String id) {
        return flumeMonitorBeanMapper.deleteEntityById(id);
    }


    @Override
    public List<IpHostMappingBean> getIpListByAppAndDomainName(@NonNull String appName,
                                                               @NonNull String domainName) {
        List<IpHostMappingBean> mappingBeanList = Lists.newArrayList();

        // Because nulls are rejected earlier, this check in practice rejects the case where both
        // names are empty strings. One empty name is allowed.
        Preconditions.checkArgument(!(Strings.isNullOrEmpty(appName) && Strings.isNullOrEmpty(domainName)),
                "appName and domainName can not both be null");

        FlumeMonitorBean flumeMonitorBean = new FlumeMonitorBean();
        flumeMonitorBean.setAppName(appName);
        flumeMonitorBean.setDomain(domainName);

        // A throwaway bean carries the two names as the query filter.
        List<FlumeMonitorBean> flumeMonitorBeanList = flumeMonitorBeanMapper.getFlumeMonitorBeanList(flumeMonitorBean);

        for (FlumeMonitorBean tmp : flumeMonitorBeanList) {
            mappingBeanList.add(new IpHostMappingBean(tmp.getIp(), tmp.getHostName()+"("+tmp.getIp()+")"));
        }

        return mappingBeanList;
    }
}
