/*
 * Scheduled task whose every run only calls the dispatcher's resetCounters; it holds no state
 * besides that dispatcher.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Every minute: the dispatcher's byte counters start again.
 */
class SnapshotDelegate implements Task {

    private final SnapshotDispatcher dispatcher;

    SnapshotDelegate(SnapshotDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void run() {
        dispatcher.resetCounters();
    }
}
