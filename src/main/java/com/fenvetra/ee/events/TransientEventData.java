/*
 * Extends AgentEventData so a transient operation travels in the events list like any other event;
 * BaseRequest.decode rebuilds it from the class name it carries and fills these fields by
 * reflection, which is how nvpList, having no setter, gets its value.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * A transient operation as an event: the controller's request (session, operation and its parameters) and the
 * node's answer (results or the failure's message), sent as its fields.
 */
public class TransientEventData extends AgentEventData implements TransientEvent {

    private long nodeId;
    private String sessionId;
    private TransientOperationConstants.SESSION_TYPE sessionType;
    private String opId;
    private String operation;
    /**
     * Each element must carry its concrete class name, because the declared element type is an
     * interface and an entry without one decodes as null.
     */
    private ITransientOperationParameters[] nvpList;
    /**
     * Results set by the node; each element is encoded with its runtime class, for example a
     * DiscoveredTransactionsResult, so the reading side can rebuild it.
     */
    private ITransientOperationResult[] data;
    /**
     * Stays null unless the operation failed; null fields are left out when encoding.
     */
    private String exceptionMessage;

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return sessionType;
    }

    public void setSessionType(TransientOperationConstants.SESSION_TYPE sessionType) {
        this.sessionType = sessionType;
    }

    public String getOpId() {
        return opId;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public ITransientOperationParameters[] getNvpList() {
        return nvpList;
    }

    public ITransientOperationResult[] getData() {
        return data;
    }

    public void setData(ITransientOperationResult[] data) {
        this.data = data;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }
}
