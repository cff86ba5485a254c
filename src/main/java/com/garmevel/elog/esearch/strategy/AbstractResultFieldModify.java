/*
 * Rewrites selected values of one log record map in place: doModify chooses the keys,
 * processFieldValue reads and stringifies each value, and the subclass's modify returns the string
 * that replaces it. With no field names set, every key of the map is processed; otherwise only the
 * names given through addFieldName are processed.
 */
package com.garmevel.elog.esearch.strategy;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public abstract class AbstractResultFieldModify implements IResultFieldModify{
    private final static Logger log = LoggerFactory.getLogger(AbstractResultFieldModify.class);

    private List<String> fieldNameList = Lists.newArrayListWithCapacity(2);

    @Override
    public void doModify(Map<String, Object> logMap) {
        if (fieldNameList == null || fieldNameList.isEmpty()) {
            // put here only replaces the value of a key that is already present, so no key is
            // added while the entries are being iterated.
            for (Map.Entry<String, Object> entry : logMap.entrySet()) {
                String key = entry.getKey();
                processFieldValue(logMap, key);
            }
        } else {
            for (String fieldName : fieldNameList) {
                processFieldValue(logMap, fieldName);
            }
        }
    }

    private void processFieldValue(Map<String, Object> logMap, String key) {
        // A listed name that is missing from the map reads as null and is skipped, so the key is
        // never added.
        Object objBefore = logMap.get(key);
        if (Objects.isNull(objBefore)) {
            //nothing
        } else {
            // Non-string values are stringified, so Integer 5 becomes "5". The value written back
            // is always a String.
            String toModifyStr = String.valueOf(objBefore);
            if (Strings.isNullOrEmpty(toModifyStr)) {
                //nothing
            } else {
                String modifiedStr = modify(toModifyStr);
                logMap.put(key, modifiedStr);
            }
        }
    }

    public abstract String modify(String objBefore);

    /**
     * Returns this so names can be chained, as in ModifyStrategyFactory. A name already added is
     * not added again, so its field is modified once.
     */
    public AbstractResultFieldModify addFieldName(String fieldName) {
        if (!fieldNameList.contains(fieldName)) {
            fieldNameList.add(fieldName);
        }
        return this;
    }
}
