/*
 * Records a socket channel's gathering write under the call type "write". The byte count is the
 * long that the write returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A socket channel's gathering write, from an array of buffers. */
public class NioChannelWriteArrayInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "write";
    }
}
