/*
 * A Task that calls checkGcProgress on the HeapMemoryMonitor it holds, so that the check can be
 * put on a schedule.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * While the heap is past a threshold, checks whether the garbage collector has run since.
 */
class GcProgressCheck implements Task {

    private final HeapMemoryMonitor monitor;

    GcProgressCheck(HeapMemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.checkGcProgress();
    }
}
