/*
 * Callback with no arguments and no result, so implementations carry whatever state they need
 * themselves.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Work registered with the kernel's lifecycle manager, run when the application server reports its start.
 */
public interface LifecycleCallback {

    void execute();
}
