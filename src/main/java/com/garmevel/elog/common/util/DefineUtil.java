/*
 * Returns every constant of an enum class as a new mutable list, in declaration order, via
 * EnumSet.
 */
package com.garmevel.elog.common.util;

import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class DefineUtil {

    public final static <T extends Enum> List<T> getDefList(Class<T> clazz) {
        EnumSet set = EnumSet.allOf(clazz);
        Iterator<T> iterator = set.iterator();
        return Lists.newArrayList(iterator);
    }
}
