/*
 * MyBatis mapper for search history: insert a record, read a user's records, and delete a record
 * by user and search text.
 */
package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.SearchHistory;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SearchHistoryMapper {

    public int insert (SearchHistory searchHistory);

    List<SearchHistory> selectSearchHistory(@Param("userId") String userId);

    /**
     * Keyed by the user and the search text.
     */
    int deleteBySearch(@Param("userId") String userId, @Param("search") String search);
}
