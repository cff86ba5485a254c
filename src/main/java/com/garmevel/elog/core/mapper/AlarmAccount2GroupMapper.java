/*
 * MyBatis mapper for account-to-group links: insert one link, delete a group's links, and read
 * links by account id. The @Param names are what the mapped statements refer to.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.AlarmAccount2Group;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlarmAccount2GroupMapper {
    int insert(AlarmAccount2Group entity);
    void deleteEntityByGroupId(@Param("groupId") String groupId);
    List<AlarmAccount2Group> getEntityByAccountId(@Param("accountId") String accountId);

}
