/*
 * Receives a thread's timing from the performance timer and writes the blocked and waited times
 * into the two-slot array it was built with. The caller owns that array and reads it once the
 * timer has called back; the CPU time is not kept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.spi.ThreadTimeReceiver;

/**
 * Takes a thread's times from the performance timer into the two longs an {@link ExitCallMetricsCollector} keeps at
 * the start and at the stop of an exit call: the blocked time, then the waited time.
 */
class ThreadTimeCapture implements ThreadTimeReceiver {

    private final long[] snapshot;

    ThreadTimeCapture(long[] snapshot) {
        this.snapshot = snapshot;
    }

    public void setTiming(long blockedTime, long waitedTime, long cpuTime) {
        // The array needs at least two slots; each capture overwrites what the previous one left.
        snapshot[0] = blockedTime;
        snapshot[1] = waitedTime;
    }
}
