/*
 * Server-side hook that runs at the start of a tracked method whose first parameter is a
 * connection object. It reads a header map from a field of that object by reflection, looks up one
 * entry, reads a string field from that entry and hands it to RmiEventSink as a correlation id.
 * Only the begin callback does work, because the end callback throws. Log text and lookup keys
 * come from a table filled once in the static initializer. Failures inside the lookup are caught
 * and logged as a warning rather than propagated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * This class reads the incoming RMI request headers and associates the correlation info with the
 * current request.
 */
public class JBossJrmpCorrelationInterceptor extends AbstractBciInterceptor {
    /**
     * The id is the enum constant's ordinal in the registry, so reordering that enum changes what
     * getInterceptorId returns.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JBossJRMPServerCorrelationInterceptor.ordinal();
    private static Logger logger;
    private static final String name;
    private static final String description;
    private static final String[] strings;

    /**
     * Only a one-character input gets an extra XOR with a fixed value before xorDecode runs.
     * Longer inputs pass through unchanged.
     */
    private static char[] stringToXorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x6e);
        }
        return chars;
    }

    /**
     * Each char is XORed with a key chosen by its index modulo 5, for example index 7 gives 7 % 5
     * = 2 and key 83. The array is overwritten in place, and the result is interned so equal
     * strings share one instance.
     */
    private static String xorDecode(char chars[]) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            char aChar = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (aChar ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Indices as used below are: 0 for the end-hook error, 1 for the header field name, 4 for
        // the header key and 7 for the correlation field name. Indices 2, 3, 5 and 6 hold log
        // text.
        final String decoded[] = new String[8];
        description = xorDecode(stringToXorChars(""));
        name = xorDecode(stringToXorChars(""));
        decoded[0] = xorDecode(stringToXorChars(""));
        decoded[1] = xorDecode(stringToXorChars(""));
        decoded[2] = xorDecode(stringToXorChars(""));
        decoded[3] = xorDecode(stringToXorChars(""));
        decoded[4] = xorDecode(stringToXorChars(""));
        decoded[5] = xorDecode(stringToXorChars(""));
        decoded[6] = xorDecode(stringToXorChars(""));
        decoded[7] = xorDecode(stringToXorChars(""));
        strings = decoded;

        logger = Logger.getLogger(xorDecode(stringToXorChars("")));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returning true means methodParams is supplied to onMethodBeginTracked, which indexes into it
     * without a null check.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedObjectClass, String methodName, Object[] methodParams, int callerComponentId) {

        // The shared counter is copied once, so every branch in this call sees the same value even
        // if another thread changes it.
        final int branchCounter = AgentFlags.branchCounter;
        final boolean shouldLog = logger.isDebugEnabled();

        // This is read before the try, so an empty params array throws out of this method instead
        // of being logged.
        Object serverConnection = methodParams[0];
        try {
            // A missing field, or a value that is not a Map, surfaces as an exception caught
            // below.
            Map headers = (Map) ReflectionUtil.getFieldValue(serverConnection, strings[1]);
            if (headers != null) {
                Object activationInfo = headers.get(strings[4]);
                if (activationInfo != null) {
                    // If the field holds a non-String value, the resulting ClassCastException is
                    // caught and logged as a warning.
                    String correlationId = (String) ReflectionUtil.getFieldValue(activationInfo, strings[7]);
                    if (correlationId != null) {
                        RmiEventSink.getInstance().handleCorrelationHeader(correlationId);
                        if (shouldLog) {
                            logger.debug(strings[6] + correlationId);
                        }
                    }
                }
                // The debug message is logged when no entry was found, and also whenever the
                // counter is nonzero, even after a successful hand-off.
                if (activationInfo == null || branchCounter != 0) {
                    if (shouldLog) {
                        logger.debug(strings[3]);
                    }
                }
                // With a zero counter and a non-null map the method returns here, so the message
                // at strings[2] is logged only when the map is null or the counter is nonzero.
                if (branchCounter == 0)
                    return null;
            }

            if (shouldLog) {
                logger.debug(strings[2]);
            }
        } catch (Exception e) {
            // The warning carries a rendering of the intercepted call built from its target, class
            // name, method name and params.
            logger.warn(strings[5] + MethodExecutionEnvironment.toString(invokedObject, invokedObjectClass, methodName, methodParams), e);
        }

        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String invokedObjectClass, String methodName, Object[] methodParams, Throwable thrownException, Object state, int callerComponentId) {
        // Any call to the end callback fails with IllegalStateException.
        throw new IllegalStateException(strings[0]);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

}
