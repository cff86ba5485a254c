/*
 * Declares how search history is kept: add a record either in the caller's thread or through an
 * asynchronous variant, and read a user's records back by user id.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.SearchHistory;

import java.util.List;

public interface SearchHistoryService {

    void addNewRecord(SearchHistory searchHistory);

    List<SearchHistory> getSearchList(String userId);

    void asyncAddNewRecord(SearchHistory searchHistory);

}
