/*
 * Keeps one counter per long key in a concurrent map, creating it at zero on the first request for
 * the key, and drops all of them at once when reset starts a new window.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The counts of a {@link RequestCounter} in its current window, one per key (a business transaction); the counter's
 * reset task starts a new window for all keys.
 */
public class TimeWindowCounter {

    private final Map<Long, Counter> windows = new ConcurrentHashMap<Long, Counter>();

    public Counter getWindow(long key) {
        Counter counter = windows.get(key);
        if (counter == null) {
            counter = new SimpleCounter(0);
            // putIfAbsent settles a race: if two threads both missed the get, only one counter is
            // stored and the losing thread adopts the stored one, so no counts are split.
            Counter existing = ((ConcurrentHashMap<Long, Counter>) windows).putIfAbsent(key, counter);
            if (existing != null) {
                counter = existing;
            }
        }
        return counter;
    }

    public void reset() {
        // Counters handed out before this call are no longer reachable; the next getWindow for a
        // key makes a fresh one at zero.
        windows.clear();
    }
}
