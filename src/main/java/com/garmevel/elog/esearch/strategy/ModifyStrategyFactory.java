/*
 * Builds the default modifiers: HTML escaping of every field, and time-zone conversion of the
 * given time field and _collectTime.
 */
package com.garmevel.elog.esearch.strategy;

import java.util.TimeZone;

public class ModifyStrategyFactory {

    public static IResultFieldModify[] getDefaultResultFieldModify(final String timeField, final TimeZone timeZone) {
        // If timeField is "_collectTime", the second addFieldName adds nothing.
        return new IResultFieldModify[]{new HtmlTagReplaceModify(), new TimeZoneModify(timeZone).addFieldName(timeField).addFieldName("_collectTime")};
    }

}
