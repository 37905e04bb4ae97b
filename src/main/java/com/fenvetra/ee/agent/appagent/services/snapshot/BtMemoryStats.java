/*
 * Accumulates segment sizes under one monitor, so toString always reports a consistent set of
 * count, total, maximum and delayed count. Max starts at 0, and the total can wrap past
 * Long.MAX_VALUE.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The sizes of a business transaction's uploaded segments: how many, the total and the largest, with the delayed
 * deep-dive segments counted apart.
 */
class BtMemoryStats {

    private long count;
    private long total;
    private long max;
    private long delayed;

    BtMemoryStats(Object unused) {
    }

    synchronized void add(long size, boolean delayedDeepDive) {
        count++;
        total += size;
        max = Math.max(max, size);
        if (delayedDeepDive) {
            delayed++;
        }
    }

    public synchronized String toString() {
        return count + " segments, " + total + " bytes, largest " + max + ", " + delayed + " delayed";
    }
}
