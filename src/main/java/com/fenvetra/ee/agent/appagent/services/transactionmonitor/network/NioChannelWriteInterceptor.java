/*
 * Records a socket channel's single-buffer write under the call type "write". The byte count is
 * the int that the write returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A socket channel's write of one buffer. */
public class NioChannelWriteInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "write";
    }
}
