/*
 * Insertion-sorted ArrayList: each add scans back from the end to find the element's place.
 */
package com.garmevel.elog.common.util;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list that keeps its elements in the order of the comparator; add inserts after every element
 * that does not compare greater.
 */
public class SortedList<T> extends ArrayList<T> {

    private final Comparator<T> comparator;

    public SortedList(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public boolean add(T element) {
        int i = size();
        // Example: adding 3 to [1, 3, 5] stops at the old 3 and gives [1, 3, 3, 5], so equal
        // elements keep their arrival order.
        while (i > 0 && comparator.compare(get(i - 1), element) > 0) {
            i--;
        }
        super.add(i, element);
        return true;
    }
}
