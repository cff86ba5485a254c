/*
 * Spring service that stores Flume error-log records through FlumeErrorLogMapper, with every
 * public method running in a class-level transaction. save chooses between insert and update
 * depending on whether the record already has an id.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.FlumeErrorLog;
import com.garmevel.elog.core.api.service.FlumeErrorLogService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.FlumeErrorLogMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class FlumeErrorLogServiceImpl implements FlumeErrorLogService {

    @Autowired
    private FlumeErrorLogMapper flumeErrorLogMapper;

    @Override
    public int getCountByPaging(FlumeErrorLog bean) {
        // Takes the same filter bean as getEntityByPaging, so the two can be paired to get a page
        // and its total.
        return flumeErrorLogMapper.getEntityCountByPaging(bean);
    }

    @Override
    public List<FlumeErrorLog> getEntityByPaging(int limit, int offset, FlumeErrorLog bean) {
        return flumeErrorLogMapper.getEntityByPaging(limit, offset, bean);
    }

    @Override
    public FlumeErrorLog getEntityById(String id) {
        return flumeErrorLogMapper.getEntityById(id);
    }

    @Override
    public int addNew(FlumeErrorLog bean) {
        // Every insert gets a freshly generated hex id, replacing any id the caller set.
        bean.setId(UUIDHexGenerator.generate());
        return flumeErrorLogMapper.insert(bean);
    }

    @Override
    public int updateById(FlumeErrorLog bean) {
        return flumeErrorLogMapper.updateEntityById(bean);
    }

    @Override
    public int save(FlumeErrorLog bean) {
        Preconditions.checkNotNull(bean, "entity bean cannot be null");
        // Both a null id and an empty id count as new and lead to an insert. Any other id leads to
        // an update by that id.
        if (Strings.isNullOrEmpty(bean.getId())) {
            return addNew(bean);
        } else {
            return updateById(bean);
        }
    }

    @Override
    public int deleteById(String id) {
        return flumeErrorLogMapper.deleteEntityById(id);
    }


}
