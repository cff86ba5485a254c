/*
 * Holds run periods, in minutes, of the index clear and rollover tasks.
 */
package com.garmevel.elog.esearch.config.subconfig;

import lombok.Data;

@Data
public class PeriodInMinute {
    private int indexClearTask;
    private int indexRolloverTask;
}
