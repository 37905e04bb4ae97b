/*
 * Declares the clock and per-thread timing source; results are pushed to a ThreadTimeReceiver
 * instead of returned, so three values travel in one call.
 */
package com.fenvetra.ee.util.spi;

/** The agent's timer: a nanosecond clock and the blocked, waited and CPU times of threads. */
public interface ThreadTimeProvider {
    long nanoTime();

    /** Hands the thread's blocked and waited times (CPU time -1) to the receiver. */
    void captureBlockWait(Thread thread, ThreadTimeReceiver receiver);

    /** Hands the thread's blocked, waited and CPU times to the receiver. */
    void captureBlockWaitCpu(Thread thread, ThreadTimeReceiver receiver);
}
