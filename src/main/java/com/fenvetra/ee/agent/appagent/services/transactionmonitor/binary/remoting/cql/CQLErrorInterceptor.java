/*
 * Turns CQL call failures into exit-call errors. onMethodEndTracked looks for a Throwable in one
 * of two reflective places and, only when it finds one, passes it to the base end handling in
 * place of the original exception. For the method named strings[6], createExitCallState builds a
 * CQLRemotingCurrentExitCall that carries a cluster name, the socket address read from the first
 * argument and a host object. It falls back to an exit call with no cluster name when reflection
 * fails or for any other method. Exit calls are tracked and deferred, and every reflective name
 * comes from the strings table filled in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class CQLErrorInterceptor extends BaseCqlInterceptor {
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;

    private static final Logger logger;

    /**
     * Field names tried for the cluster name read from the invoked object.
     */
    private static final String[] candidateNames;
    /**
     * Single parameter type used to find the method strings[0] on the second argument.
     */
    private static final Class[] inetSocketArgTypes;

    /**
     * Member names, class names and log messages filled by the static block; each index is fixed
     * by the code that reads it.
     */
    private static final String[] strings;

    @Override
    public void onMethodEndTracked(Object invokedObject, Object executionState, String invokedClassName, String invokedMethodName, Object[] parameters, Throwable exception, Object startState, int methodHashId) {
        // Stays null unless an error is found; while it is null, the base end handling is skipped
        // entirely.
        Throwable cqlError = null;
        if (invokedMethodName.equals(strings[6])) {
            // The second argument's class must match by exact name, so a subclass of that type is
            // not accepted.
            if (parameters.length >= 2 && parameters[1].getClass().getName().equals(strings[3])) {
                Object socketAddress;
                try {
                    // On failure the address becomes null, and the reflective call below still
                    // runs with it.
                    socketAddress = ReflectionUtil.getFieldValue(parameters[0], strings[2]);
                } catch (ReflectionException2 ex) {
                    socketAddress = null;
                    if (!ex.isSuppressed()) {
                        logger.warn(strings[4], ex);
                    }
                }

                Object returnVal = null;

                try {
                    // The one address is passed as the only element of an Object[] argument list.
                    returnVal = ReflectionUtil.invokeMethod(parameters[1], strings[0], inetSocketArgTypes, Arrays.asList(new Object[]{socketAddress}).toArray());
                } catch (ReflectionException2 ex) {
                    if (!ex.isSuppressed()) {
                        logger.warn(strings[5] + parameters[1], ex);
                    }
                }

                // Only a Throwable result counts as an error; null or any other value leaves
                // cqlError unset.
                if (returnVal instanceof Throwable) {
                    cqlError = (Throwable)returnVal;
                }
            }
        } else if (invokedMethodName.equals(strings[1]) && parameters != null && parameters.length >= 3 && parameters[2] instanceof Throwable) {
            cqlError = (Throwable)parameters[2];
        }

        if (cqlError != null) {
            // The found error replaces the exception parameter, which this method never reads.
            super.onMethodEndTracked(invokedObject, executionState, invokedClassName, invokedMethodName, parameters, cqlError, startState, methodHashId);
        }

    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 txContext, AbstractExitPointInterceptor exitPointInterceptor, Object invokedObject, String invokedClassName, String invokedMethodName, Object[] parameters, int methodHashId) {
        if (invokedMethodName.equals(strings[6])) {
            try {
                // If any reflective read here throws, the partly built exit call is dropped and
                // the plain one at the end is returned.
                Object clusterName = ReflectionUtil.getFirstFieldValue(invokedObject, candidateNames);
                CQLRemotingCurrentExitCall cqlExitCall = new CQLRemotingCurrentExitCall(this, clusterName);
                Object socketAddress = ReflectionUtil.getFieldValue(parameters[0], strings[2]);
                // The address is read from the first argument the same way as in
                // onMethodEndTracked.
                cqlExitCall.readSocketAddress(socketAddress, true);
                cqlExitCall.setHostObject(ReflectionUtil.getFieldValue(invokedObject, strings[8]));
                return cqlExitCall;
            } catch (ReflectionException2 ex) {
                if (!ex.isSuppressed()) {
                    logger.warn(strings[7], ex);
                }
            }
        }

        // Reached for every other method, and after a logged reflection failure.
        return new CQLRemotingCurrentExitCall(this, null);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Tracking is on here, and isDeferred below marks the record deferred for every call.
     */
    @Override
    protected boolean shouldTrackExitCall() {
        return true;
    }

    /**
     * Nothing is captured here; the exit call gets its data in createExitCallState.
     */
    @Override
    protected void captureExitCallState(TransactionRecord txRecordState, Object invokedObject, String invokedClassName, String invokedMethodName, Object[] parameters, Throwable exception, Object resourceName, SnapshotExitCall exitCall) {
    }

    @Override
    protected boolean isDeferred(TransactionRecord txRecord) {
        return true;
    }

    private static char[] toXorChars(String chars) {
        char[] chars2 = chars.toCharArray();
        // Only single-character strings get this extra XOR with 94 before the positional masks.
        if (chars2.length == 1) {
            chars2[0] ^= 94;
        }

        return chars2;
    }

    private static String decodeChars(char[] chars) {
        char[] result = chars;
        int length = chars.length;

        // Masks cycle by index modulo 5 (87, 27, 25, 47, 94), so index 6 uses 6 % 5 = 1, mask 27.
        // The array is changed in place.
        for(int index = 0; length > index; ++index) {
            int maskIdx = index % 5;
            int mask;
            switch (maskIdx) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 47;
                    break;
                default:
                    mask = 94;
            }

            result[index] ^= mask;
        }

        return (new String(result)).intern();
    }

    static {
        // The table must be complete before any interceptor method runs, and class initialisation
        // completes it before first use.
        String[] decoded = new String[9];
        decoded[0] = decodeChars(toXorChars(""));
        decoded[1] = decodeChars(toXorChars(""));
        decoded[2] = decodeChars(toXorChars(""));
        decoded[3] = decodeChars(toXorChars(""));
        decoded[4] = decodeChars(toXorChars(""));
        decoded[5] = decodeChars(toXorChars(""));
        decoded[6] = decodeChars(toXorChars(""));
        decoded[7] = decodeChars(toXorChars(""));
        decoded[8] = decodeChars(toXorChars(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.CQLErrorInterceptor.ordinal();
        inetSocketArgTypes = new Class[]{InetSocketAddress.class};
        candidateNames = new String[]{decodeChars(toXorChars("")), decodeChars(toXorChars(""))};
        interceptorName = decodeChars(toXorChars(""));
        interceptorDescription = decodeChars(toXorChars(""));
        logger = Logger.getLogger(decodeChars(toXorChars("")));
    }
}
