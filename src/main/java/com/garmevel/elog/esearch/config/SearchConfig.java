/*
 * Holds the settings that SearchConfigReader maps from YAML: cluster connection, reserved and
 * discarded field lists, task periods and limits.
 */
package com.garmevel.elog.esearch.config;

import com.garmevel.elog.common.entity.BaseLogFormatField;
import com.garmevel.elog.esearch.config.subconfig.ElogSearchConfig;
import com.garmevel.elog.esearch.config.subconfig.PeriodInMinute;
import lombok.Data;

import java.util.List;

@Data
public class SearchConfig {

    private ElogSearchConfig searchConfig;

    private List<BaseLogFormatField> reservedFields ;
    private List<String> discardFields;
    private PeriodInMinute periodInMinute;
    /**
     * Bean properties map from YAML keys of the same names.
     */
    private long esMaxDocs;
    private int rolloverHour;
}
