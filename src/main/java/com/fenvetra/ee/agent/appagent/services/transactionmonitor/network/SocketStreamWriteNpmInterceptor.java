/*
 * Records writes on the watched socket classes under "write", through the base class's recording
 * path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A write on the socket classes that network performance monitoring watches. */
public class SocketStreamWriteNpmInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "write";
    }
}
