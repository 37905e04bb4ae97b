/*
 * An immutable value holding the connection state after the change and the timestamp of that
 * change.
 */
package com.fenvetra.ee.agent.commonservices.config;

/**
 * The agent reached the controller, or lost it.
 */
public class ConnectivityEvent {

    private final boolean connected;
    private final long timestamp;

    public ConnectivityEvent(boolean connected, long timestamp) {
        this.connected = connected;
        this.timestamp = timestamp;
    }

    public boolean isConnected() {
        return connected;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
