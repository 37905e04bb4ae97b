/*
 * Keeps a TreeMap from each value to its count, and every method holds the instance lock, so
 * format lists the values in ascending order.
 */
package com.fenvetra.ee.agent.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts how often each value was seen, for the invocation data a transaction reports.
 */
public final class CallCounter {

    private final Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();

    public synchronized void add(int value) {
        Integer count = counts.get(value);
        counts.put(value, count == null ? 1 : count + 1);
    }

    /** The number of distinct values counted. */
    public synchronized int size() {
        return counts.size();
    }

    /** The values with their counts, in value order, at most maxEntries of them. */
    public synchronized String format(int maxEntries) {
        StringBuilder text = new StringBuilder();
        int n = 0;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            // With values 3, 3, 7 and maxEntries 1 the result is "3:2,..."; with maxEntries 0 it
            // is ",..." alone; the marker appears only when more entries remain.
            if (n++ == maxEntries) {
                text.append(",...");
                break;
            }
            text.append(n > 1 ? "," : "").append(entry.getKey()).append(':').append(entry.getValue());
        }
        return text.toString();
    }
}
