/*
 * Static test of whether a Throwable caught in monitoring code gets logged; the class has no
 * instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** Which failures of the agent's own monitoring code are logged: not a thread being stopped nor the VM failing. */
public final class ThrowableFilter {

    private ThrowableFilter() {
    }

    public static boolean isReportable(Throwable t) {
        // False for ThreadDeath and for every VirtualMachineError, which includes OutOfMemoryError
        // and StackOverflowError.
        return !(t instanceof ThreadDeath) && !(t instanceof VirtualMachineError);
    }
}
