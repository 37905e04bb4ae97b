/*
 * Callback contract for statistics records that a bounded queue rejects, letting them be traced
 * instead of lost.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Takes a statistics record that a {@link BoundedStatsQueue} could not keep, so that it still reaches the trace log.
 */
public interface QueueTraceHandler {

    void processTraced(Object data, String description);
}
