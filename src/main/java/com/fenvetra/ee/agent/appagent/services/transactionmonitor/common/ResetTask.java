/*
 * Holds nothing but its counter; each run calls reset on it, so how often a window starts depends
 * only on how the task is scheduled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Starts a new window of a {@link RequestCounter}: runs every minute.
 */
class ResetTask implements Task {

    private final RequestCounter counter;

    ResetTask(RequestCounter counter) {
        this.counter = counter;
    }

    public void run() {
        counter.reset();
    }
}
