/*
 * Records a user's searches so that each user keeps one row per trimmed search text. Every add
 * deletes that user's matching rows and then inserts a fresh row with a new id and the current
 * time. asyncAddNewRecord runs the same work through Spring's @Async.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.core.api.entity.SearchHistory;
import com.garmevel.elog.core.api.service.SearchHistoryService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.mapper.SearchHistoryMapper;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class SearchHistoryServiceImpl implements SearchHistoryService {

    @Autowired
    private SearchHistoryMapper searchHistoryMapper;

    @Override
    public void addNewRecord(SearchHistory searchHistory) {
        String search = searchHistory.getSearch();
        // 先删除，再插入
        searchHistoryMapper.deleteBySearch(searchHistory.getUserId(), search.trim());
        searchHistory.setId(UUIDHexGenerator.generate());
        searchHistory.setCreateTime(new Date());
        searchHistoryMapper.insert(searchHistory);
    }

    @Override
    public List<SearchHistory> getSearchList(String userId) {
        return searchHistoryMapper.selectSearchHistory(userId);
    }

    /**
     * The asynchronous dispatch applies only when this is called through the Spring proxy. A
     * caller of this method gets no exception back from the work.
     */
    @Async
    @Override
    public void asyncAddNewRecord(SearchHistory searchHistory) {
        addNewRecord(searchHistory);
    }
}
