/*
 * Keeps loaded values for a fixed time per entry. get serves a live entry; otherwise it calls load
 * and stores a non-null result through put, which stamps the entry with the put time plus the time
 * to live. When a new key arrives at full capacity, put first drops expired entries and then,
 * while still full, the entry with the earliest expiry, which is also the one put longest ago. An
 * optional scheduler runs removeExpired on its own thread, sharing the concurrent map with
 * callers' threads.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache whose entries expire timeToLiveMillis after they were put; a miss loads the value with load(key). At most
 * capacity entries: past that, expired ones are dropped first, then the oldest. The scheduler sweeps out expired
 * entries every timeToLiveMillis.
 */
public abstract class ExpiringCache<K, V> {
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<K, Entry<V>>();
    private final long capacity;
    private final long timeToLiveMillis;

    private static final class Entry<V> {
        final V value;
        final long expires;

        Entry(V value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    protected ExpiringCache(EnvironmentInfo scheduler, long capacity, long timeToLiveMillis) {
        this.capacity = capacity;
        this.timeToLiveMillis = timeToLiveMillis;
        if (scheduler != null) {
            // With a null scheduler nothing sweeps, so expired entries leave only through remove
            // or when put runs at full capacity.
            scheduler.schedule(new Task() {
                public void run() {
                    removeExpired(System.currentTimeMillis());
                }
            }, timeToLiveMillis, timeToLiveMillis, AgentTimeUnit.MILLISECONDS);
        }
    }

    /** The value for a key that is not in the cache (null: nothing is cached). */
    public abstract V load(K key);

    public V get(K key) {
        long now = System.currentTimeMillis();
        Entry<V> entry = entries.get(key);
        // An entry whose expiry equals now counts as expired, matching the <= test in
        // removeExpired.
        if (entry != null && entry.expires > now) {
            return entry.value;
        }
        V value = load(key);
        // A null load result is not cached, so every get for that key calls load again.
        if (value != null) {
            put(key, value);
        }
        return value;
    }

    public void put(K key, V value) {
        long now = System.currentTimeMillis();
        // Replacing an existing key never evicts; only a new key at full capacity does.
        if (entries.size() >= capacity && !entries.containsKey(key)) {
            removeExpired(now);
            removeOldest();
        }
        entries.put(key, new Entry<V>(value, now + timeToLiveMillis));
    }

    public V remove(K key) {
        Entry<V> entry = entries.remove(key);
        return entry == null ? null : entry.value;
    }

    public int size() {
        return entries.size();
    }

    void removeExpired(long now) {
        for (Iterator<Entry<V>> it = entries.values().iterator(); it.hasNext();) {
            if (it.next().expires <= now) {
                it.remove();
            }
        }
    }

    private void removeOldest() {
        // Example: capacity 2 with two live entries; one pass removes the earliest-expiring entry,
        // leaving 1, and the new put brings the count back to 2. Each pass scans every entry.
        while (entries.size() >= capacity && !entries.isEmpty()) {
            K oldest = null;
            long oldestExpiry = Long.MAX_VALUE;
            for (Map.Entry<K, Entry<V>> e : entries.entrySet()) {
                if (e.getValue().expires < oldestExpiry) {
                    oldestExpiry = e.getValue().expires;
                    oldest = e.getKey();
                }
            }
            entries.remove(oldest);
        }
    }
}
