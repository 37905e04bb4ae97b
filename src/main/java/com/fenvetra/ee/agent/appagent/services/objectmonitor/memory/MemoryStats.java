/*
 * Measures heap use across one monitoring session with the platform MemoryMXBean. start() records
 * the time and the used heap; stop() reads the used heap again, logs both values and the elapsed
 * seconds, then clears the start time.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

/**
 * The heap use over a collection-monitoring session: start() notes the heap in use, stop() logs how it changed
 * and how long the session ran.
 */
public class MemoryStats {

    private static final Logger log = Logger.getLogger(MemoryStats.class.getName());

    private final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
    /**
     * Volatile so that a stop() on another thread reads the values start() wrote.
     */
    private volatile long startTime;
    private volatile long startHeap;

    public void start() {
        startTime = System.currentTimeMillis();
        startHeap = memory.getHeapMemoryUsage().getUsed();
    }

    public void stop() {
        // A zero start time means start() was never called or stop() already ran, so repeated
        // stop() calls log nothing.
        if (startTime == 0L) {
            return;
        }
        long heap = memory.getHeapMemoryUsage().getUsed();
        // Integer division truncates: 125,900 ms logs as 125 s, and 1,049,600 bytes logs as 1025
        // KB.
        log.info("collection monitoring ran " + (System.currentTimeMillis() - startTime) / 1000 + " s; heap in use "
                + startHeap / 1024 + " KB -> " + heap / 1024 + " KB");
        startTime = 0L;
    }
}
