/*
 * Scheduled task whose run only clears the trigger's record of what it has already reported.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * At the end of each reporting period: the next refused snapshot is reported again.
 */
class CallStackFlushTask implements Task {

    private final SnapshotTrigger trigger;

    CallStackFlushTask(SnapshotTrigger trigger) {
        this.trigger = trigger;
    }

    public void run() {
        trigger.clearReported();
    }
}
