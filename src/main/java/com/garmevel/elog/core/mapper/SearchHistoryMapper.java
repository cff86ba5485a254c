package com.garmevel.elog.core.mapper;

import com.garmevel.elog.core.api.entity.SearchHistory;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SearchHistoryMapper {

    public int insert (SearchHistory searchHistory);

    List<SearchHistory> selectSearchHistory(@Param("userId") String userId);

    /**
     * Keyed only by the search text; no user id is passed.
     */
    int deleteBySearch(@Param("search") String search);
}
