/*
 * Reads one thread's blocked and waited times, and optionally its CPU time, from the ThreadMXBean
 * and passes all three to the receiver in one setTiming call.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.ThreadTimeProvider;
import com.fenvetra.ee.util.spi.ThreadTimeReceiver;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/** {@link ThreadTimeProvider} over the JVM's thread MXBean; times it does not measure are reported as -1. */
public class JavaThreadTimeProvider implements ThreadTimeProvider {
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

    public long nanoTime() {
        return System.nanoTime();
    }

    public void captureBlockWait(Thread thread, ThreadTimeReceiver receiver) {
        capture(thread, receiver, false);
    }

    public void captureBlockWaitCpu(Thread thread, ThreadTimeReceiver receiver) {
        capture(thread, receiver, true);
    }

    private void capture(Thread thread, ThreadTimeReceiver receiver, boolean cpu) {
        long id = thread.getId();
        long blocked = -1L;
        long waited = -1L;
        ThreadInfo info = threads.getThreadInfo(id);
        // Blocked and waited times are in milliseconds and available only while contention
        // monitoring is supported and enabled. A thread that is no longer alive gives null info,
        // leaving both at -1.
        if (info != null && threads.isThreadContentionMonitoringSupported() && threads.isThreadContentionMonitoringEnabled()) {
            blocked = info.getBlockedTime();
            waited = info.getWaitedTime();
        }
        long cpuTime = -1L;
        if (cpu && threads.isThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled()) {
            long nanos = threads.getThreadCpuTime(id);
            // CPU nanoseconds become whole milliseconds, so 2,500,000 ns gives 2; a negative
            // reading stays -1.
            cpuTime = nanos < 0 ? -1L : nanos / 1000000L;
        }
        receiver.setTiming(blocked, waited, cpuTime);
    }
}
