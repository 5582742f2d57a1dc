/*
 * Creates a HashSet for a key on its first put, so repeated values for one key collapse into one.
 */
package ru.pelraro.filemanager.media;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps a set of values for each key.
 */
public class MultiValueMap<K, V> {

    private final Map<K, Set<V>> map = new HashMap<>();

    public void put(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            values = new HashSet<>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * Null when nothing was put for the key.
     */
    public Set<V> get(K key) {
        // The stored set itself is returned, so changing it changes the map.
        return map.get(key);
    }
}
