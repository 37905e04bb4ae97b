/*
 * Scheduled task that only calls the monitor's onReset on each run, keeping no state besides the
 * monitor.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Every minute: the call-stack monitor starts a new counting period (its in-flight counters are reported and
 * reset).
 */
class CallStackSamplerTask implements Task {

    private final AbstractCallStackSampler monitor;

    CallStackSamplerTask(AbstractCallStackSampler monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.onReset();
    }
}
