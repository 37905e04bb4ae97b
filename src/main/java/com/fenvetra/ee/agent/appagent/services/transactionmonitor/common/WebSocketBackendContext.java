/*
 * Records a WebSocket exit call under an endpoint that is fixed at construction and returned by
 * both getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The record of a call sent through a WebSocket session: the endpoint is the path the session was opened on
 * ({@link TrackedObjectHandler}), or the sending object's class when the session is not tracked.
 */
public class WebSocketBackendContext extends TransactionRecord {

    private final String endpoint;

    public WebSocketBackendContext(AbstractExitPointInterceptor source, Object sender) {
        super(source);
        String path = TrackedObjectHandler.describeObject(sender);
        // Falls back from the tracked path to the sender's class name, and to null when the sender
        // is null and untracked.
        this.endpoint = path != null ? path : sender != null ? sender.getClass().getName() : null;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /** The detail shown for the call in a snapshot: its endpoint. */
    public String getDetail() {
        return endpoint;
    }
}
