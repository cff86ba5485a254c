/*
 * CRUD service for built-in OS metrics that delegates to OSBuiltinMetricsMapper inside a
 * class-level transaction. Only save checks its argument for null. The other methods pass ids and
 * entities straight to the mapper, and addNew replaces any id with a generated one.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.OSBuiltinMetrics;
import com.garmevel.elog.core.api.service.OSBuiltinMetricsService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.OSBuiltinMetricsMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OSBuiltinMetricsServiceImpl implements OSBuiltinMetricsService {

    @Autowired
    private OSBuiltinMetricsMapper osBuiltinMetricsMapper;

    @Override
    public int getCountByPaging(OSBuiltinMetrics osBuiltinMetrics) {
        return osBuiltinMetricsMapper.getEntityCountByPaging(osBuiltinMetrics);
    }

    @Override
    public List<OSBuiltinMetrics> getEntityByPaging(int limit, int offset, OSBuiltinMetrics osBuiltinMetrics) {
        return osBuiltinMetricsMapper.getEntityByPaging(limit, offset, osBuiltinMetrics);
    }

    @Override
    public OSBuiltinMetrics getEntityById(String id) {
        // No null check on id; the mapper receives whatever is passed.
        return osBuiltinMetricsMapper.getEntityById(id);
    }

    @Override
    public int addNew(OSBuiltinMetrics osBuiltinMetrics) {
        // The entity is dereferenced directly, so a null argument throws NullPointerException
        // here. Any existing id is overwritten.
        osBuiltinMetrics.setId(UUIDHexGenerator.generate());
        return osBuiltinMetricsMapper.insert(osBuiltinMetrics);
    }

    @Override
    public int updateById(OSBuiltinMetrics osBuiltinMetrics) {
        // The id on the entity is not checked. The update is keyed on whatever id it carries.
        return osBuiltinMetricsMapper.updateEntityById(osBuiltinMetrics);
    }

    @Override
    public int save(OSBuiltinMetrics osBuiltinMetrics) {
        Preconditions.checkNotNull(osBuiltinMetrics, "entity flumeMonitorBean cannot be null");
        // A null or "" id routes to addNew. Any other id routes to updateById.
        if (Strings.isNullOrEmpty(osBuiltinMetrics.getId())) {
            return addNew(osBuiltinMetrics);
        } else {
            return updateById(osBuiltinMetrics);
        }
    }

    @Override
    public int deleteById(String id) {
        // The return value is the mapper's count of deleted rows.
        return osBuiltinMetricsMapper.deleteEntityById(id);
    }
}
