/*
 * The contract of the endpoint registry: store assigns an id and remove drops an endpoint, while
 * the getters and setters hold the on/off switch and the numeric limits.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;

/** The node's registered service endpoints and the limits on them ({@link ServiceEndpointCache}). */
public interface ServiceEndpointStore {

    /** Registers the endpoint; its id, or null when a limit keeps it out. */
    Long store(ServiceEndpoint endpoint);

    // An endpoint the controller changed is dropped, to be registered again (TransactionMonitorConfigUpdater)
    void remove(Long endpointKey);

    /** Whether the thread's entry has made enough calls for its endpoint to be detected. */
    boolean isEligible(TransactionContext3 context);

    /** How many endpoints are registered. */
    int size();
    /**
     * Whether registration is switched on.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * The limits are plain get/set pairs, and the interface sets no range for any of them.
     */
    int getQueueLimit();

    void setQueueLimit(int limit);

    int getMinCallCount();

    void setMinCallCount(int minCallCount);

    int getSyncThreshold();

    void setSyncThreshold(int threshold);

    int getAsyncThreshold();

    void setAsyncThreshold(int threshold);
}
