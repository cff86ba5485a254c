/*
 * Contract for account-to-group link rows: add one link, remove links by group ID, and list the
 * links of one account.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.AlarmAccount2Group;

import java.util.List;

public interface AlarmAccount2GroupService {
    void addNew(AlarmAccount2Group accountGroup);

    void deleteEntityByGroupId(String groupId);

    List<AlarmAccount2Group> getEntityByAccountId(String accountId);
}
