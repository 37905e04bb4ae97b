/*
 * Mutable carrier filled by its setters after construction. Both fields are null until set, and
 * the arrays are stored as given.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * A request taken off the node's ROUTER socket: the requesting client's routing address and the request's bytes.
 */
class ProxyMessage {
    private byte[] clientAddress;
    private byte[] content;

    byte[] getClientAddress() {
        return clientAddress;
    }

    void setClientAddress(byte[] clientAddress) {
        this.clientAddress = clientAddress;
    }

    byte[] getContent() {
        return content;
    }

    void setContent(byte[] content) {
        this.content = content;
    }
}
