/*
 * Checks the bounded collections: a map, a list and a set that refuse new entries past their size
 * bound, a map policy that throws instead, the n-th occurrence holder, and a thread-local holder
 * whose values can be dropped for one thread or for all.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedCollectionsTest {

    @Test
    void boundedMapDropsNewKeysBeyondItsBoundButUpdatesOldOnes() {
        BoundedCacheMap<String, Integer> map = new BoundedCacheMap<String, Integer>(2, "group", "map");
        map.put("a", 1);
        map.putIfAbsent("b", 2);
        // At the bound of 2, the new keys c and d are dropped: put and putIfAbsent return null and
        // nothing is stored.
        assertNull(map.put("c", 3));
        assertNull(map.putIfAbsent("d", 4));
        assertFalse(map.containsKey("c") || map.containsKey("d"));
        // An existing key can still be updated while the map is at its bound.
        map.put("a", 10);
        assertEquals(10, map.get("a"));
        // Raising the bound to 3 lets c in, bringing the size to 3.
        map.setMaxSize(3);
        map.put("c", 3);
        assertEquals(3, map.size());
    }

    @Test
    void exceptionPolicyRefusesWithABoundExceededCause() {
        Map<String, String> map = new BoundedCacheMap<String, String>(1, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, "g", "n");
        map.put("a", "a");
        // The refusal arrives as a RuntimeException whose cause is a BoundExceededException.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> map.put("b", "b"));
        assertTrue(refused.getCause() instanceof BoundExceededException);
    }

    @Test
    void boundedListAndSetStopGrowingAtTheirBound() {
        BoundedList<Integer> list = new BoundedList<Integer>(2, "g", "list");
        assertTrue(list.add(1) && list.add(2));
        // add returns false once the list holds 2 elements; the set behaves the same at 1.
        assertFalse(list.add(3));
        BoundedHashSet<Integer> set = new BoundedHashSet<Integer>(1, "g", "set");
        assertTrue(set.add(1));
        assertFalse(set.add(2));
        assertEquals(1, set.size());
    }

    @Test
    void nthOccurrenceIsTold() {
        // the every-n-th snapshot policy counts the requests and takes those whose number is a multiple of next()
        assertEquals(3, new BatchCountHolder(3).next());
        // A count of 0 gives -1.
        assertEquals(-1, new BatchCountHolder(0).next());
    }

    @Test
    void threadLocalValuesAreDroppedForOneThreadOrAll() throws Exception {
        ThreadLocalHolder<String> holder = new ThreadLocalHolder<String>();
        holder.set("main");
        // Another thread sets its own value, which is a separate entry from this thread's.
        Thread other = new Thread(() -> holder.set("other"));
        other.start();
        other.join();
        // cleanup for the current thread drops its value, so get returns null.
        holder.cleanup(Thread.currentThread());
        assertNull(holder.get());
        holder.set("again");
        // clearAll drops the values of every thread, including the one just set again here.
        holder.clearAll();
        assertNull(holder.get());
    }
}
