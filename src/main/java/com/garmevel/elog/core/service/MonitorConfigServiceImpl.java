/*
 * CRUD service for monitor configs that passes each call straight to MonitorConfigMapper. save
 * picks insert or update by whether the id is empty. Null entities and null ids are rejected up
 * front by Preconditions with a named message. getAllConfig returns every row without paging or
 * filters.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.MonitorConfig;
import com.garmevel.elog.core.api.service.MonitorConfigService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.MonitorConfigMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitorConfigServiceImpl  implements MonitorConfigService {

    @Autowired
    private MonitorConfigMapper monitorConfigMapper;

    @Override
    public int getCountByPaging(MonitorConfig monitorConfig) {
        return monitorConfigMapper.getEntityCountByPaging(monitorConfig);
    }

    @Override
    public List<MonitorConfig> getEntityByPaging(int limit, int offset, MonitorConfig monitorConfig) {
        return monitorConfigMapper.getEntityByPaging(limit, offset, monitorConfig);
    }

    @Override
    public MonitorConfig getEntityById(String id) {
        // The message becomes the NullPointerException text, which makes it easy to tell which
        // argument was missing.
        Preconditions.checkNotNull(id, "id cannot be null");
        return monitorConfigMapper.getEntityById(id);
    }

    @Override
    public int addNew(MonitorConfig monitorConfig) {
        Preconditions.checkNotNull(monitorConfig, "monitorConfig cannot be null");
        // Any caller-supplied id is replaced, so addNew always creates a new row and never updates
        // one.
        monitorConfig.setId(UUIDHexGenerator.generate());
        return monitorConfigMapper.insert(monitorConfig);
    }

    @Override
    public int updateById(MonitorConfig monitorConfig) {
        Preconditions.checkNotNull(monitorConfig, "monitorConfig cannot be null");
        String id = monitorConfig.getId();
        // An empty id still passes this check. Only null is rejected.
        Preconditions.checkNotNull(id, "id cannot be null");

        return monitorConfigMapper.updateEntityById(monitorConfig);
    }

    @Override
    public int save(MonitorConfig monitorConfig) {
        Preconditions.checkNotNull(monitorConfig, "monitorConfig cannot be null");
        // Null and "" both count as new, so an entity with an empty id is inserted under a
        // generated id.
        if (Strings.isNullOrEmpty(monitorConfig.getId())) {
            return addNew(monitorConfig);
        } else {
            return updateById(monitorConfig);
        }
    }

    @Override
    public int deleteById(String id) {
        // Fails before the mapper call. How many rows were deleted comes back as the return value.
        Preconditions.checkNotNull(id, "id cannot be null");
        return monitorConfigMapper.deleteEntityById(id);
    }

    @Override
    public List<MonitorConfig> getAllConfig() {
        return monitorConfigMapper.getAllConfig();
    }
}
