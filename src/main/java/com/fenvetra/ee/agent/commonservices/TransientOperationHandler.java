/*
 * Each handler serves one session type, named by getSessionType. An operation can run at once
 * through handleOperation, or a set can run through processOperations. Operations can also be
 * scheduled, in which case their results travel through the given ServiceUplinkChannel or are
 * gathered later by collectResults.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import java.util.List;
import java.util.Set;

/**
 * Runs the operations of one kind of transient session the controller opens on a node (JMX, logs, business
 * transaction discovery, metric streams).
 */
public interface TransientOperationHandler {

    TransientOperationConstants.SESSION_TYPE getSessionType();

    /** @return the result of running the operation now, null when it has none */
    TransientEventData handleOperation(TransientEvent operation);

    Set<TransientEventData> processOperations(Set<TransientEvent> operations);

    /** Runs the operations later; their results go up through the channel. */
    void scheduleOperations(Set<TransientEvent> operations, ServiceUplinkChannel channel);

    /**
     * The single-operation form of scheduleOperations; its result also goes through the given
     * channel.
     */
    void scheduleOperation(TransientEvent operation, ServiceUplinkChannel channel);

    void onSessionChanged(String sessionId);

    void stopSession(String sessionId);

    String getSessionId();

    boolean isActive();

    /** @return the results gathered since the last call, null when there are none */
    List<TransientEventData> collectResults();
}
