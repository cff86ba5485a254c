/*
 * Pairs a log collect config with its list of format fields.
 */
package com.garmevel.elog.esearch.bean;

import com.garmevel.elog.common.util.ElogUtil;
import com.garmevel.elog.core.api.entity.LogCollectConfig;
import com.garmevel.elog.core.api.entity.LogFormatField;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class LogFormatHolder extends LogCollectConfig {

    private List<LogFormatField> logFormatFieldList;

    /**
     * Fills the inherited config fields from collectConfig through ElogUtil.copyProperties, then
     * attaches the given field list. Because callSuper is false, equality compares only that list.
     */
    private LogFormatHolder(LogCollectConfig collectConfig, List<LogFormatField> logFormatFieldList) {
        ElogUtil.copyProperties(this, collectConfig);
        this.logFormatFieldList = logFormatFieldList;
    }
}
