/*
 * Scheduled task that passes its mode to FullCallStackMode's static resetCounterOf on each run.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Every half second: the full call-stack mode may start its allowance of snapshots again (isActive's entry count).
 */
class EntryCounterResetTask implements Task {

    private final FullCallStackMode mode;

    EntryCounterResetTask(FullCallStackMode mode) {
        this.mode = mode;
    }

    public void run() {
        FullCallStackMode.resetCounterOf(mode);
    }
}
