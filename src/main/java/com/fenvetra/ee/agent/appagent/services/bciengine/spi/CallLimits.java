/*
 * Mutable holder of two limits, shared by reference between the configurator that writes them and
 * the bindings that carry them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The call-graph depth and exit-call count a binding's transactions may record; the configurator that owns the
 * binding keeps it current when the monitor's limits change.
 */
public class CallLimits {

    /**
     * Volatile so a setter's new value is seen by other threads without locking; each field is
     * written on its own, so a reader between two setter calls can see one new and one old value.
     */
    private volatile int maxCallGraphDepth;
    private volatile int maxExitCalls;

    public CallLimits(int maxCallGraphDepth, int maxExitCalls) {
        this.maxCallGraphDepth = maxCallGraphDepth;
        this.maxExitCalls = maxExitCalls;
    }

    public void setMaxCallGraphDepth(int maxCallGraphDepth) {
        this.maxCallGraphDepth = maxCallGraphDepth;
    }

    public void setMaxExitCalls(int maxExitCalls) {
        this.maxExitCalls = maxExitCalls;
    }

    @Override
    public String toString() {
        // For example, limits of 10 and 50 print as "depth 10, exit calls 50".
        return "depth " + maxCallGraphDepth + ", exit calls " + maxExitCalls;
    }
}
