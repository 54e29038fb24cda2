package com.zalrebex.zangi.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/**
 * A map that tells its observers of every entry put or removed, with the key as argument. With
 * keepOrder the values come back in the order they were put.
 */
public class ObservableMap<K, V> extends Observable {

    private final Map<K, V> map;

    public ObservableMap(boolean keepOrder) {
        map = keepOrder ? new LinkedHashMap<K, V>() : new HashMap<K, V>();
    }

    public synchronized V put(K key, V value) {
        V old = map.put(key, value);
        changed(key);
        return old;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V remove(K key) {
        V old = map.remove(key);
        if (old != null) {
            changed(key);
        }
        return old;
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /** A copy, so that callers may remove entries while they walk it. */
    public synchronized Collection<V> values() {
        return new ArrayList<V>(map.values());
    }

    public synchronized int size() {
        return map.size();
    }

    private void changed(K key) {
        setChanged();
        notifyObservers(key);
    }
}
