/*
 * The transient-operation framework routes sessions of the METRIC_STREAM type here. A single
 * operation is answered at once: its session id is marked as changed, and the answer carries an
 * empty result array. A batch goes to the scheduler, and on that thread the base class processes
 * the operations and delivers the results over the uplink channel the caller passed.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.AbstractTransientOperationHandler;
import com.fenvetra.ee.agent.commonservices.ServiceUplinkChannel;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.Set;

/**
 * Serves the controller's metric-stream sessions: it keeps the session open until the controller stops it and
 * answers each of its operations, stamped with the controller's time. No operation or result of the first commit
 * names the metrics to stream, so an answer carries no values.
 */
public class MetricStreamService extends AbstractTransientOperationHandler {

    private final EnvironmentInfo scheduler;
    private final MetricCollector store;

    public MetricStreamService(SkewHandler skewHandler, EnvironmentInfo scheduler, MetricCollector store) {
        super(skewHandler);
        this.scheduler = scheduler;
        this.store = store;
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.METRIC_STREAM;
    }

    public TransientEventData handleOperation(TransientEvent operation) {
        onSessionChanged(operation.getSessionId());
        return answer(operation, new ITransientOperationResult[0]);
    }

    public void scheduleOperations(final Set<TransientEvent> operations, final ServiceUplinkChannel channel) {
        // A null or empty batch returns before anything is scheduled, so no task runs and nothing
        // is delivered.
        if (operations == null || operations.isEmpty()) {
            return;
        }
        // A delay of 0 ms runs the batch as soon as the scheduler can, off the caller's thread.
        // The task captures the set and the channel, so the caller must leave the set unchanged
        // after handing it over.
        scheduler.schedule(new Runnable() {
            public void run() {
                deliver(processOperations(operations), channel);
            }
        }, 0L, AgentTimeUnit.MILLISECONDS);
    }
}
