/*
 * CRUD service for alarm configs that delegates to RMSAlarmConfigMapper inside a class-level
 * transaction. Lombok @NonNull on the parameters generates checks at method entry that throw
 * NullPointerException for null arguments. save inserts when the id is null or empty and updates
 * otherwise.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.RMSAlarmConfig;
import com.garmevel.elog.core.api.service.RMSAlarmConfigService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.RMSAlarmConfigMapper;

import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RMSAlarmConfigServiceImpl implements RMSAlarmConfigService {

    private static final Logger log = LoggerFactory.getLogger(RMSAlarmConfigServiceImpl.class);

    @Autowired
    private RMSAlarmConfigMapper rmsAlarmConfigMapper;

    @Override
    public int getCountByPaging(RMSAlarmConfig rmsAlarmConfig) {
        return rmsAlarmConfigMapper.getEntityCountByPaging(rmsAlarmConfig);
    }

    @Override
    public List<RMSAlarmConfig> getEntityByPaging(int limit, int offset, RMSAlarmConfig rmsAlarmConfig) {
        return rmsAlarmConfigMapper.getEntityByPaging(limit, offset, rmsAlarmConfig);
    }

    @Override
    public RMSAlarmConfig getEntityById(@NonNull String id) {
        // Only null is rejected by the generated check. An empty id reaches the mapper.
        return rmsAlarmConfigMapper.getEntityById(id);
    }

    @Override
    public int addNew(@NonNull RMSAlarmConfig rmsAlarmConfig) {
        // The generated id replaces any id the caller set. The caller's object holds the new id
        // afterwards.
        rmsAlarmConfig.setId(UUIDHexGenerator.generate());
        return rmsAlarmConfigMapper.insert(rmsAlarmConfig);
    }

    @Override
    public int updateById(@NonNull RMSAlarmConfig rmsAlarmConfig) {
        // The entity itself must be non-null, but a null id inside it is not checked.
        return rmsAlarmConfigMapper.updateEntityById(rmsAlarmConfig);
    }

    @Override
    public int save(@NonNull RMSAlarmConfig rmsAlarmConfig) {
        // A null or "" id means insert. Any other id means update.
        if (Strings.isNullOrEmpty(rmsAlarmConfig.getId())) {
            return addNew(rmsAlarmConfig);
        } else {
            return updateById(rmsAlarmConfig);
        }
    }

    @Override
    public int deleteById(@NonNull String id) {
        return rmsAlarmConfigMapper.deleteEntityById(id);
    }

    @Override
    public List<RMSAlarmConfig> getAllAlarmConfig() {
        // Returns every alarm config, with no paging or filter entity.
        return rmsAlarmConfigMapper.getAllAlarmConfig();
    }
}
