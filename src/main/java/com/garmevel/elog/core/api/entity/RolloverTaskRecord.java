/*
 * Mutable record of one index rollover task: the base index, its source index, the index rollover
 * produced, and one String field for each follow-up step (block write, shrink, alias move, delete,
 * force merge, replica recovery), plus creation and last-update times.
 */
package com.garmevel.elog.core.api.entity;

import java.util.Date;

import lombok.Data;

@Data
public class RolloverTaskRecord {

    /**
     * 索引
     */
    private String esIndex;
    /**
     * 源滚动索引
     */
    private String srcRolloverIndex;
    /**
     * 滚动后生成的索引
     */
    private String rolloverIndex;

    /**
     * 源滚动索引的写状态
     */
    private String blockWrite;
    /**
     * 收缩源滚动索引
     */
    private String shrinkIndex;
    /**
     * groupName的别名移动至滚动索引
     */
    private String moveAlias;
    /**
     * 删除源滚动索引
     */
    private String deleteIndex;
    /**
     * ForceMerge 源滚动索引
     */
    private String forceMerge;
    /**
     * 恢复源滚动索引的副本
     */
    private String recoverReplicas;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 最后一次更新时间
     */
    private Date lastUpdateTime;

    /*
     * constructor
     */

    public RolloverTaskRecord(String esIndex, String rolloverIndex) {
        this.esIndex = esIndex;
        this.rolloverIndex = rolloverIndex;
    }

    /**
     * The explicit no-argument constructor is needed because declaring the two-argument
     * constructor removes Java's implicit default one.
     */
    public RolloverTaskRecord() {
    }
}
