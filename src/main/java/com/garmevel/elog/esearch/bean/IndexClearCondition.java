/*
 * Describes how long an index is kept, in hours, and builds these conditions from log collect
 * configs.
 */
package com.garmevel.elog.esearch.bean;

import com.garmevel.elog.core.api.entity.LogCollectConfig;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 索引清理条件
 */

@Data
@EqualsAndHashCode
public class IndexClearCondition {

    public static final String LIST = "list";

    // 索引名
    private String index;

    // 保留时间（单位：小时）
    private int retentionHour;

    public IndexClearCondition() {
    }

    public IndexClearCondition(String index, int retentionHour) {
        this.index = index;
        this.retentionHour = retentionHour;
    }

    /**
     * 创建索引清理条件
     *
     * @param logCollectConfigList LogCollectConfig 集合
     * @return IndexClearCondition集合
     */
    public static List<IndexClearCondition> create(List<LogCollectConfig> logCollectConfigList) {
        // Produces one condition per config, in list order, with retention converted from days to
        // hours. For example, 7 days becomes 7 * 24 = 168 hours. An empty list gives an empty
        // result, and a null list throws NullPointerException.
        return logCollectConfigList.stream()
                .map(logCollectConfig -> new IndexClearCondition(
                        logCollectConfig.fetchIndex(),
                        logCollectConfig.fetchRetentionDay() * 24
                )).collect(Collectors.toList());
    }

}
