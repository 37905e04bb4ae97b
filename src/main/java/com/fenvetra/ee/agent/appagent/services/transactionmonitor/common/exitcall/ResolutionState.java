/*
 * Per-id resolution record. The destination and the correlation flag are fixed at construction.
 * The last-confirmed time and the stale-warning flag are volatile, so a value one thread writes is
 * seen by others without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.util.Clock;

/**
 * Where a backend call id was resolved to (another application or JVM), whether the call is correlated across
 * applications, and when the resolution was last confirmed.
 */
public class ResolutionState {

    private final ComponentDescriptor destinationId;
    private final boolean correlation;
    /**
     * Set from Clock.now() when the object is created; setTimestamp replaces it with whatever time
     * the caller passes.
     */
    private volatile long timestamp = Clock.now();
    private volatile boolean staleWarningRaised;

    public ResolutionState(ComponentDescriptor destinationId, boolean correlation) {
        this.destinationId = destinationId;
        this.correlation = correlation;
    }

    public ComponentDescriptor getDestinationId() {
        return destinationId;
    }

    public boolean isCorrelation() {
        return correlation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isStaleWarningRaised() {
        return staleWarningRaised;
    }

    public void setStaleWarningRaised(boolean staleWarningRaised) {
        this.staleWarningRaised = staleWarningRaised;
    }

    @Override
    public String toString() {
        // For example, a destination that prints as app1 with correlation on renders as app1
        // (correlated).
        return destinationId + (correlation ? " (correlated)" : "");
    }
}
