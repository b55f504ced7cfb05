package com.calmetra.wmc.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map holding a list of values per key.
 */
public class MultiMap<K, V> {

    private final Map<K, List<V>> mMap = new HashMap<K, List<V>>();

    /** Adds the value to the key's list. */
    public V put(K key, V value) {
        List<V> list = mMap.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            mMap.put(key, list);
        }
        list.add(value);
        return value;
    }

    /** The values of the key, or null when it has none. */
    public List<V> get(K key) {
        return mMap.get(key);
    }

    public boolean containsKey(K key) {
        return mMap.containsKey(key);
    }

    public List<V> remove(K key) {
        return mMap.remove(key);
    }

    public Set<K> keySet() {
        return mMap.keySet();
    }

    public int size() {
        return mMap.size();
    }

    public void clear() {
        mMap.clear();
    }
}
