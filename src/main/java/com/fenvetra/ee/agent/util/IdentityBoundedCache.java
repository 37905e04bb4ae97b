/*
 * Wraps a synchronized IdentityHashMap and puts a Bounds check in front of put. Reads, removal and
 * entrySet go straight to the wrapped map, so the other AbstractMap methods, which are built on
 * them, see the same entries.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.CapacityLimit;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A synchronized map that compares keys by identity and holds at most a maximum number of them; a new key beyond
 * it is handled by the map's {@link BoundsPolicy}.
 */
public class IdentityBoundedCache<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> entries;
    private final Bounds bounds;

    public IdentityBoundedCache(CapacityLimit initialCapacity, int maxSize, BoundsPolicy policy, String group,
                                String name) {
        this.entries = Collections.synchronizedMap(new IdentityHashMap<K, V>(initialCapacity.capacity()));
        this.bounds = new Bounds(maxSize, policy, group, name, null);
    }

    @Override
    public V put(K key, V value) {
        // Holds the wrapped map's own lock across the key check, the size check and the store, so
        // two concurrent puts cannot both take the last free slot.
        synchronized (entries) {
            if (!entries.containsKey(key) && !bounds.admit(entries.size())) {
                return null;
            }
            return entries.put(key, value);
        }
    }

    @Override
    public V get(Object key) {
        return entries.get(key);
    }

    @Override
    public V remove(Object key) {
        return entries.remove(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return entries.entrySet();
    }
}
