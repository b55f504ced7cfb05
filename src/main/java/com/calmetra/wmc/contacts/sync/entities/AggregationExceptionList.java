/*
 * Multimap of long ids that stores each pair in both directions, so a lookup from either id finds
 * the other. get never returns null: an unknown key yields an empty list.
 */
package com.calmetra.wmc.contacts.sync.entities;

import com.calmetra.wmc.components.MultiMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The Aggregation Exceptions List
 */
public class AggregationExceptionList extends MultiMap<Long, Long> {

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.components.MultiMap#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public Long put(Long key, Long value) {
        // For example, put(1, 2) stores 2 under 1 and 1 under 2. The returned value is the
        // argument, not any previous mapping.
        super.put(key, value);
        super.put(value, key);
        return value;
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.components.MultiMap#get(java.lang.Object)
     */
    @Override
    public List<Long> get(Long key) {
        List<Long> list = super.get(key);
        if (list == null) {
            // The empty list is not stored, so adding to it does not change the map.
            list = new ArrayList<Long>();
        }
        return list;
    }

}
