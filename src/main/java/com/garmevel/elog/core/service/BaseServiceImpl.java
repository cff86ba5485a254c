/*
 * Persists a base entity by passing it straight to its mapper inside a Spring transaction; no id
 * is generated and no argument is checked here.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.entity.BaseEntity;
import com.garmevel.elog.core.api.service.BaseService;
import com.garmevel.elog.core.mapper.BaseEntityMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BaseServiceImpl implements BaseService {
    @Autowired
    private BaseEntityMapper baseEntityMapper;

    @Override
    public void addNew(BaseEntity baseEntity) {
        baseEntityMapper.addBaseEntity(baseEntity);
    }
}
