/*
 * Runs SnapshotManager3.runChecks on its policy each time it is scheduled.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Every minute: the session policy checks the business transactions' slow and error percentages.
 */
class SnapshotTask implements Task {

    private final SnapshotManager3 policy;

    SnapshotTask(SnapshotManager3 policy) {
        this.policy = policy;
    }

    public void run() {
        try {
            SnapshotManager3.runChecks(policy);
        } catch (RuntimeException e) {
            // A failed check is logged as a warning instead of leaving run, so the exception does
            // not propagate to the scheduler.
            SnapshotManager3.getLogger().warn("diagnostic session check failed", e);
        }
    }
}
