/*
 * A boolean flag that other threads can see, on by default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * The on/off switch of service-endpoint detection, for the node (the monitor's, updated when the store is switched)
 * and per entry-point handler.
 */
public class ServiceEndpointProcessor {

    /**
     * volatile, so a change made through update is seen at once by other threads calling
     * isEnabled, without locking.
     */
    private volatile boolean enabled = true;

    public void update(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
