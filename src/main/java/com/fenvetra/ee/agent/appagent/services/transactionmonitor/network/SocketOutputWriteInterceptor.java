/*
 * Records under "write". A single byte counts as one, and a range counts as its length argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A write of one byte or of a range of bytes to a socket's output stream. */
public class SocketOutputWriteInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "write";
    }
}
