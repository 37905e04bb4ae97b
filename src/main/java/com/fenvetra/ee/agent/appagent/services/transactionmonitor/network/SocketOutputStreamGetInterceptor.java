/*
 * Links each output stream a socket returns to that socket and instruments the stream's class for
 * writes. It records nothing itself, because it overrides the base end callback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket hands out its output stream: the stream is noted as the socket's (its writes are recorded with the socket's
 * ends), and its class gets the write rules when it is not the one they were bound on.
 */
public class SocketOutputStreamGetInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "output stream";
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params,
                                   Throwable thrown, Object returnValue, int siteId) {
        // Only a call on a Socket that returned an OutputStream without throwing counts. A null
        // result fails the instanceof check and is skipped.
        if (thrown == null && invokedObject instanceof Socket && returnValue instanceof OutputStream) {
            registerStream(returnValue, (Socket) invokedObject);
            SocketRuleApplier.getInstance().instrumentSocketOutputStreamClass(((OutputStream) returnValue).getClass());
        }
    }
}
