/*
 * Each run calls ThreadDumpReporter.logCallSites; the reporter's static members carry all the
 * state, so the task holds nothing and any stop condition lives in the reporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * The task {@link ThreadDumpReporter} schedules when it is loaded: each run logs the call sites of the stack it
 * captures, until the reporter has logged its most dumps.
 */
class ThreadDumpTask implements Task {

    /** @param reporter the reporter whose dumps it logs (its members are static, so it is handed none) */
    ThreadDumpTask(ThreadDumpReporter reporter) {
    }

    public void run() {
        ThreadDumpReporter.logCallSites();
    }
}
