/*
 * ConcurrentHashMap with helpers that give either live iterators or copied lists of its keys and
 * values.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** The agent's concurrent map, with key and value snapshots and iterators over the live map. */
public class ActiveRequestMap<K, V> extends ConcurrentHashMap<K, V> {

    public ActiveRequestMap() {
    }

    public ActiveRequestMap(int initialCapacity) {
        super(initialCapacity);
    }

    public ActiveRequestMap(java.util.Map<? extends K, ? extends V> entries) {
        super(entries);
    }

    /**
     * The iterator follows the live map without failing on concurrent changes, and remove through
     * it deletes the entry from the map.
     */
    public JavaSpecificIterator<K> keyIterator() {
        return new JavaSpecificIterator<K>(keySet().iterator());
    }

    public JavaSpecificIterator<V> valuesIterator() {
        return new JavaSpecificIterator<V>(values().iterator());
    }

    /**
     * The copy is taken once; later changes to the map do not show in it.
     */
    public List<K> keyList() {
        return new ArrayList<K>(keySet());
    }

    public List<V> valueList() {
        return new ArrayList<V>(values());
    }
}
