/*
 * Only sets the call type to read; all interception comes from SocketCallInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A socket channel's scattering read, into an array of buffers. */
public class NioChannelReadInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "read";
    }
}
