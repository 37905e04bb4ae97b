/*
 * Keeps entries in insertion order in a LinkedHashMap. With eviction tracking on, the map never
 * grows past its current size, because adding a new key first drops and records the eldest one.
 * Putting a key that is already present replaces its value and keeps its place.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The most recent keys, in the order they were put. While eviction tracking is on, each put of a new key evicts
 * the eldest one, whose key getEvictedKey() then gives.
 */
public class RecentKeys<K, V> {

    private final LinkedHashMap<K, V> entries = new LinkedHashMap<K, V>();
    private boolean evictionTracking;
    private K evictedKey;

    public int size() {
        return entries.size();
    }

    public V put(K key, V value) {
        // Eviction needs a new key and a non-empty map. E.g. with keys a, b and tracking on,
        // put(c) leaves b, c and getEvictedKey() returns a; into an empty map the first key is
        // simply added.
        if (evictionTracking && !entries.containsKey(key) && !entries.isEmpty()) {
            Map.Entry<K, V> eldest = entries.entrySet().iterator().next();
            evictedKey = eldest.getKey();
            entries.remove(evictedKey);
        }
        // Returns the key's previous value, or null if it was absent.
        return entries.put(key, value);
    }

    public V remove(K key) {
        return entries.remove(key);
    }

    public void setEvictionTracking(boolean on) {
        evictionTracking = on;
    }

    /**
     * Keeps the last evicted key until clearEvictionTracking, even after later puts that evict
     * nothing.
     */
    public K getEvictedKey() {
        return evictedKey;
    }

    public void clearEvictionTracking() {
        evictionTracking = false;
        evictedKey = null;
    }
}
