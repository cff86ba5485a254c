/*
 * Declares a scroll search over the given indices that hands each hit map, with an integer, to the
 * callback.
 */
package com.garmevel.elog.esearch.service;

import com.garmevel.elog.esearch.bean.ElogSearchBean;

import java.util.HashMap;
import java.util.function.BiConsumer;

public interface ElogScrollService {

    void scrollSearch(String[] fromIndex, ElogSearchBean srcBean, BiConsumer<HashMap<String, Object>, Integer> biConsumer);

}
