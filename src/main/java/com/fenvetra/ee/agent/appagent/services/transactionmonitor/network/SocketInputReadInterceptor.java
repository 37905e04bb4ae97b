/*
 * Records reads under the call type "read". A stream read's size comes from its result, and a
 * single-byte read counts as one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A read of a socket's input stream, or of a socket channel into one buffer. */
public class SocketInputReadInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "read";
    }
}
