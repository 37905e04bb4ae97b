/*
 * Callback that takes three per-thread durations at once from a ThreadTimeProvider.
 */
package com.fenvetra.ee.util.spi;

/** Takes the times a thread spent blocked, waiting and on the CPU, in milliseconds (-1: not measured). */
public interface ThreadTimeReceiver {
    void setTiming(long blockedTime, long waitedTime, long cpuTime);
}
