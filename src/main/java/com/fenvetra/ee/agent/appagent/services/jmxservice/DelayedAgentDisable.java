/*
 * A Task whose only work is to call disableAgent on the HeapMemoryMonitor it was built with, so
 * that the call can be put on a schedule.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Disables the agent a while after the heap was found critical, once the event saying so has gone out.
 */
class DelayedAgentDisable implements Task {

    private final HeapMemoryMonitor monitor;

    DelayedAgentDisable(HeapMemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.disableAgent();
    }
}
