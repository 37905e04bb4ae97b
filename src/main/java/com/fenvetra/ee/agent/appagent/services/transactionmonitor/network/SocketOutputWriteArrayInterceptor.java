/*
 * Records a whole-array write under "write". Because the write returns nothing, it is sized by the
 * array's length.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A write of a whole byte array to a socket's output stream. */
public class SocketOutputWriteArrayInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "write";
    }
}
