/*
 * Marker alias names that the block-write, shrink and move-alias tasks look up to find indices at
 * each stage.
 */
package com.garmevel.elog.esearch.task;

public class IndexInTaskStats {
    /**
     * 标记为可以blockwrite
     */
    public static final String pre_blockWrite = "elog-pre-blockwrite";

    /**
     * 标记为可以 shrink
     */
    public static final String pre_shrink ="elog-pre-shrink";

    /**
     * 标记为可以move Alias
     */
    public static final String pre_moveAlias ="elog-pre-movealias";

    /**
     * 标记为可删除
     */
    public static final String pre_delete ="elog-pre-delete";
}
