/*
 * Checks BoundedCache's size limit and identity-key option, the removal of weakly held keys from
 * ConcurrentReferenceHashMap, and BoundedQueue's refusal to take more than its capacity.
 */
package com.fenvetra.ee.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.util.collections.bounded.BoundedQueue;

import org.junit.jupiter.api.Test;

class BoundedCacheTest {

    @Test
    void addingPastMaxSizeEvictsTheOldestEntries() {
        BoundedCache<String, Integer> cache = new BoundedCache<String, Integer>(3);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // Updating "a" does not make it younger. Adding "d" pushes the size to 4, so "a", still
        // the oldest, is evicted, leaving b, c and d.
        cache.put("a", 10);
        cache.putIfAbsent("d", 4);
        assertEquals(3, cache.size());
        assertNull(cache.get("a"));
        assertEquals(Integer.valueOf(2), cache.get("b"));
        assertEquals(Integer.valueOf(4), cache.get("d"));
        // Removing "b" leaves c and d. Adding "e" fills the cache, and adding "f" evicts "c".
        cache.remove("b");
        cache.put("e", 5);
        cache.put("f", 6);
        assertFalse(cache.containsKey("c"));
        assertTrue(cache.containsKey("d") && cache.containsKey("e") && cache.containsKey("f"));
    }

    @Test
    void identityOptionTellsEqualKeysApart() {
        // With identity comparisons, keys match by reference, not by equals.
        BoundedCache<String, String> cache = new BoundedCache<String, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
        String first = new String("key");
        // new String makes two distinct objects with equal text, so looking up with the second
        // misses.
        String second = new String("key");
        cache.put(first, "one");
        assertNull(cache.get(second));
        assertEquals("one", cache.get(first));
        // putIfAbsent returns the value already held and keeps it.
        assertEquals("one", cache.putIfAbsent(first, "two"));
    }

    @Test
    void weakKeysDisappearOnceCollected() throws Exception {
        ConcurrentReferenceHashMap<Object, String> map = new ConcurrentReferenceHashMap<Object, String>(
                ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
        // kept stays strongly referenced through the final get, while the second key is
        // unreachable right after put.
        Object kept = new Object();
        map.put(kept, "kept");
        map.put(new Object(), "dropped");
        // Garbage collection is not guaranteed on request, so the loop retries up to 50 times, 20
        // ms apart, until the dropped entry is gone.
        for (int i = 0; i < 50 && map.size() > 1; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertEquals(1, map.size());
        assertEquals("kept", map.get(kept));
    }

    @Test
    void boundedQueueRefusesOffersWhileFull() {
        BoundedQueue<Integer> queue = new BoundedQueue<Integer>(2, "test", "queue");
        assertTrue(queue.offer(1));
        assertTrue(queue.offer(2));
        // A full queue returns false at once instead of evicting. After one poll frees a slot, the
        // offer succeeds.
        assertFalse(queue.offer(3));
        assertEquals(Integer.valueOf(1), queue.poll());
        assertTrue(queue.offer(3));
        assertEquals(2, queue.size());
    }
}
