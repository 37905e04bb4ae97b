/*
 * A task that, each time it runs, sets the active counter of the given occurrence sampling policy
 * back to zero.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Every minute: the occurrence policy's count of snapshots in progress starts again.
 */
class ResetTask implements Task {

    private final OccurrenceSamplingPolicy policy;

    ResetTask(OccurrenceSamplingPolicy policy) {
        this.policy = policy;
    }

    public void run() {
        OccurrenceSamplingPolicy.getActiveCounter(policy).set(0);
    }
}
