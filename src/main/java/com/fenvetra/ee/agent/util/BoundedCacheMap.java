/*
 * Extends ActiveRequestMap and checks every new key against a Bounds object before storing it. A
 * key already present is replaced without a check, so a full map still accepts updates. The public
 * constructors only fill in defaults (initial capacity 16, warn policy, no owner) and all lead to
 * one private constructor. put, putIfAbsent and putAll all pass through the check.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;

import java.util.Map;

/**
 * A concurrent map that holds at most a maximum number of keys; a new key beyond it is handled by the map's
 * {@link BoundsPolicy} (by default dropped with a warning). The group and name label the map in that warning, with
 * the owner it belongs to.
 */
public class BoundedCacheMap<K, V> extends ActiveRequestMap<K, V> implements BoundedCollection {

    private static final long serialVersionUID = 1L;

    private final Bounds bounds;

    public BoundedCacheMap(int maxSize, String group, String name) {
        this(16, maxSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, group, name, null);
    }

    public BoundedCacheMap(int maxSize, String group, String name, Object owner) {
        this(16, maxSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, group, name, owner);
    }

    public BoundedCacheMap(int maxSize, BoundsPolicy policy, String group, String name) {
        this(16, maxSize, policy, group, name, null);
    }

    public BoundedCacheMap(int maxSize, BoundsPolicy policy, String group, String name, Object owner) {
        this(16, maxSize, policy, group, name, owner);
    }

    public BoundedCacheMap(int initialCapacity, int maxSize) {
        this(initialCapacity, maxSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null, null, null);
    }

    public BoundedCacheMap(int initialCapacity, int maxSize, String group, String name) {
        this(initialCapacity, maxSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, group, name, null);
    }

    public BoundedCacheMap(int initialCapacity, int maxSize, String group, String name, Object owner) {
        this(initialCapacity, maxSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, group, name, owner);
    }

    private BoundedCacheMap(int initialCapacity, int maxSize, BoundsPolicy policy, String group, String name,
                            Object owner) {
        // The initial capacity is clamped to the bound and to at least 1: initialCapacity 16 with
        // maxSize 5 starts at 5, and maxSize 0 starts at 1.
        super(Math.max(1, Math.min(initialCapacity, maxSize)));
        this.bounds = new Bounds(maxSize, policy, group, name, owner);
    }

    public void setMaxSize(int maxSize) {
        bounds.setMaxSize(maxSize);
    }

    /** Whether a key the bound refuses is logged (once) under the silent and the exception policies too. */
    public void setReportingEnabled(boolean enabled) {
        bounds.setReporting(enabled);
    }

    @Override
    public V put(K key, V value) {
        // A refused key returns null, just as a fresh insert does, so the return value does not
        // tell the two apart; under the exception policy admit throws instead.
        if (!containsKey(key) && !bounds.admit(size())) {
            return null;
        }
        return super.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // A present value is returned at once without asking the bound, as putIfAbsent's contract
        // requires.
        V present = get(key);
        if (present != null) {
            return present;
        }
        if (!bounds.admit(size())) {
            return null;
        }
        return super.putIfAbsent(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> entries) {
        // Goes entry by entry through put, so once the bound is reached the remaining new keys are
        // refused one at a time, and only the first refusal logs a warning.
        for (Map.Entry<? extends K, ? extends V> entry : entries.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
