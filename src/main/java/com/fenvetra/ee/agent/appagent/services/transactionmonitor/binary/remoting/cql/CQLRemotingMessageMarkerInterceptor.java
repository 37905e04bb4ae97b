/*
 * At the start of an intercepted call, checks whether a transaction is in progress on the current
 * thread. When TransactionMonitor reports a current transaction, it logs the invoked object's
 * class and calls AbstractMatchPointRegistrar.enableFlag. The begin hook always returns null and
 * the end hook is empty, so no state passes between them. Log messages and the interceptor's name
 * come from the strings table built in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

public class CQLRemotingMessageMarkerInterceptor extends AbstractBciInterceptor {
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger logger;
    private static final String[] strings;

    public Object onMethodBeginTracked(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] parameters, int methodHashId) {
        TransactionMonitor txMonitor = TransactionMonitorService3.getTransactionMonitor();
        // Null means there is no transaction on this thread, and enableFlag is then not called.
        Object requestMessage = txMonitor.getCurrentTransaction();
        if (requestMessage != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + invokedObject.getClass().getName());
            }

            // Called on every intercepted call made while a transaction is current, with no check
            // of the invoked object or the arguments.
            AbstractMatchPointRegistrar.enableFlag();
            // With the flow flag off, the method ends here. With it on, the strings[0] message
            // below is logged as well, the same message logged when no transaction exists.
            if (!AgentFlags.flowFlag) {
                return null;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + invokedObject.getClass().getName());
        }

        // Null is returned on every path, so onMethodEndTracked gets nothing from this method.
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object executionState, String invokedClassName, String invokedMethodName, Object[] parameters, Throwable exception, Object returnValue, int methodHashId) {
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    private static char[] toXorChars(String chars) {
        char[] chars2 = chars.toCharArray();
        // Only a single-character string gets this XOR with 87 before decodeChars.
        if (chars2.length == 1) {
            chars2[0] ^= 87;
        }

        return chars2;
    }

    private static String decodeChars(char[] chars) {
        char[] result = chars;
        int length = chars.length;

        // Masks cycle by index modulo 5 (92, 99, 63, 8, 87), so index 4 uses mask 87. The array is
        // changed in place, and the result is interned.
        for(int index = 0; length > index; ++index) {
            int maskIdx = index % 5;
            int mask;
            switch (maskIdx) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 87;
            }

            result[index] ^= mask;
        }

        return (new String(result)).intern();
    }

    static {
        // The two-entry table is filled before the name, description and logger, each of which
        // goes through the same two-step decode.
        String[] decoded = new String[2];
        decoded[0] = decodeChars(toXorChars(""));
        decoded[1] = decodeChars(toXorChars(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingMessageMarkerInterceptor.ordinal();
        interceptorName = decodeChars(toXorChars(""));
        interceptorDescription = decodeChars(toXorChars(""));
        logger = Logger.getLogger(decodeChars(toXorChars("")));
    }
}
