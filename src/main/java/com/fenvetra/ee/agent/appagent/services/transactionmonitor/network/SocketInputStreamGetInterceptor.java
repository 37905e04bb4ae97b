/*
 * Links each input stream a socket returns to that socket and instruments the stream's class for
 * reads. It records nothing itself, because it overrides the base end callback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.io.InputStream;
import java.net.Socket;

/**
 * A socket hands out its input stream: the stream is noted as the socket's (its reads are recorded with the socket's
 * ends), and its class gets the read rules when it is not the one they were bound on.
 */
public class SocketInputStreamGetInterceptor extends SocketCallInterceptor {

    @Override
    protected String getCallType() {
        return "input stream";
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params,
                                   Throwable thrown, Object returnValue, int siteId) {
        // Only a call on a Socket that returned an InputStream without throwing counts. A null
        // result fails the instanceof check and is skipped.
        if (thrown == null && invokedObject instanceof Socket && returnValue instanceof InputStream) {
            registerStream(returnValue, (Socket) invokedObject);
            SocketRuleApplier.getInstance().instrumentSocketInputStreamClass(((InputStream) returnValue).getClass());
        }
    }
}
