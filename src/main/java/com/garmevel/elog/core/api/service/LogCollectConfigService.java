/*
 * Log collection config access on CoreService, adding filter-by-example lookup, lookup by app name
 * or format ID, a full listing, and user-scoped paging.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.LogCollectConfig;

import java.util.List;

public interface LogCollectConfigService extends CoreService<LogCollectConfig> {

	List<LogCollectConfig> getLogCollectConfig(LogCollectConfig logCollectConfig);

	LogCollectConfig getLogCollectConfigByAppName(String appName);

	List<LogCollectConfig> getLogCollectByPagingWithUserId(String userId, int pageIndex, int pageSize, LogCollectConfig logCollectConfig);

	/**
	 * Count counterpart of the user-scoped page query, taking the same user ID and filter.
	 */
	int getLogCollectCountByPagingWithUserId(String userId, LogCollectConfig logCollectConfig);

    List<LogCollectConfig> getAllConfig();


	List<LogCollectConfig> getLogCollectConfigByFormatId(String formatId);
}
