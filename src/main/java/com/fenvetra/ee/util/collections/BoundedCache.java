/*
 * Keeps a second map, order, from each key to the sequence number of its first put; put and
 * putIfAbsent record new keys there, and added then evicts the key with the lowest number while
 * the size is over maxSize. remove and clear keep both maps in step, and order holds keys with the
 * same reference type and options as the cache, so collected keys leave both.
 */
package com.fenvetra.ee.util.collections;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A concurrent cache of at most maxSize entries: adding past that evicts the entries put longest ago. Keys and
 * values may be held weakly or softly, and keys compared by identity, as in {@link ConcurrentReferenceHashMap}.
 */
public class BoundedCache<K, V> extends ConcurrentReferenceHashMap<K, V> {
    private static final int DEFAULT_MAX_SIZE = 1000;

    private final int maxSize;
    /** Keys in the order they were first put, for eviction. */
    private final ConcurrentReferenceHashMap<K, Long> order;
    /**
     * Changes only inside added, under its lock.
     */
    private long sequence;

    public BoundedCache(int maxSize, ReferenceType keyType, ReferenceType valueType, EnumSet<Option> options) {
        // The initial table is capped at 64 slots, so a cache of 1000 starts at 64 and grows as
        // needed.
        super(Math.min(maxSize, 64), keyType, valueType, options);
        this.maxSize = maxSize;
        this.order = new ConcurrentReferenceHashMap<K, Long>(Math.min(maxSize, 64), keyType, ReferenceType.STRONG, options);
    }

    public BoundedCache() {
        this(DEFAULT_MAX_SIZE);
    }

    public BoundedCache(int maxSize) {
        this(maxSize, ReferenceType.STRONG, ReferenceType.STRONG, EnumSet.noneOf(Option.class));
    }

    /** concurrencyLevel is a sizing hint only. */
    public BoundedCache(int maxSize, int concurrencyLevel) {
        // concurrencyLevel is not passed on; this is the same as BoundedCache(maxSize).
        this(maxSize);
    }

    public BoundedCache(int maxSize, ReferenceType keyType, ReferenceType valueType) {
        this(maxSize, keyType, valueType, EnumSet.noneOf(Option.class));
    }

    public BoundedCache(ReferenceType keyType, ReferenceType valueType) {
        this(DEFAULT_MAX_SIZE, keyType, valueType);
    }

    /**
     * Unlike ConcurrentReferenceHashMap(Option), this holds keys strongly.
     */
    public BoundedCache(Option option) {
        this(DEFAULT_MAX_SIZE, ReferenceType.STRONG, ReferenceType.STRONG, EnumSet.of(option));
    }

    public int getMaxSize() {
        return maxSize;
    }

    public V put(K key, V value) {
        V old = super.put(key, value);
        // Only a new key gets a sequence number, so replacing a value keeps the key's original
        // place in eviction order.
        if (old == null) {
            added(key);
        }
        return old;
    }

    public V putIfAbsent(K key, V value) {
        V old = super.putIfAbsent(key, value);
        if (old == null) {
            added(key);
        }
        return old;
    }

    public V remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    public void clear() {
        super.clear();
        order.clear();
    }

    private synchronized void added(K key) {
        order.put(key, sequence++);
        // For maxSize 2, putting a, b and c gives them 0, 1 and 2; the size reaches 3, so a is
        // evicted. Each pass scans all of order, and super.size() drops collected entries before
        // comparing.
        while (super.size() > maxSize) {
            K oldest = null;
            long oldestSequence = Long.MAX_VALUE;
            for (Iterator<Map.Entry<K, Long>> it = order.entrySet().iterator(); it.hasNext();) {
                Map.Entry<K, Long> entry = it.next();
                if (entry.getValue() < oldestSequence) {
                    oldestSequence = entry.getValue();
                    oldest = entry.getKey();
                }
            }
            // With no key left in order nothing can be evicted, which ends the loop.
            if (oldest == null) {
                return;
            }
            order.remove(oldest);
            super.remove(oldest);
        }
    }
}
