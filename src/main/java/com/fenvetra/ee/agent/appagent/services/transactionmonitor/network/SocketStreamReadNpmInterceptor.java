/*
 * Records reads on the watched socket classes under "read", through the base class's recording
 * path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A read on the socket classes that network performance monitoring watches. */
public class SocketStreamReadNpmInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "read";
    }
}
