/*
 * Begin-only hook that finds a header map among the intercepted method's params, at index 4, or at
 * index 5 when there are at least six params. It removes one entry from that map and, if present,
 * passes it to RmiEventSink as the correlation id. Because the entry is removed, the caller's map
 * no longer holds it afterwards. When a map is found and AgentFlags.branchCounter is nonzero, it
 * also toggles the shared AgentFlags.branchFlag, which JBossRemotingCorrelationInterceptor reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.Map;

public class JBossRemoting3CorrelationInterceptor extends AbstractBciInterceptor {
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JBossRemoting3ServerCorrelationInterceptor.ordinal();
    static Logger logger;
    private static final String name;
    private static final String description;
    private static final String strings[];

    /**
     * Only a one-character input is XORed once more before decoding. Other lengths are returned as
     * plain chars.
     */
    private static char[] stringToXorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x1f);
        }
        return chars;
    }

    /**
     * The five keys repeat by index modulo 5, for example index 8 gives 8 % 5 = 3 and key 112. The
     * array is overwritten in place.
     */
    private static String xorDecode(char chars[]) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            char aChar = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (aChar ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Index 0 is the end-hook error, 1 the header key, 2 the warning prefix, 3 the trace text
        // and 4 the debug prefix.
        final String decoded[] = new String[5];
        name = xorDecode(stringToXorChars(""));
        description = xorDecode(stringToXorChars(""));
        decoded[0] = xorDecode(stringToXorChars(""));
        decoded[1] = xorDecode(stringToXorChars(""));
        decoded[2] = xorDecode(stringToXorChars(""));
        decoded[3] = xorDecode(stringToXorChars(""));
        decoded[4] = xorDecode(stringToXorChars(""));
        strings = decoded;

        logger = Logger.getLogger(xorDecode(stringToXorChars("")));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedObjectClass, String methodName, Object[] methodParams, int callerComponentId) {

        final int branchCounter = AgentFlags.branchCounter;
        Map headers = null;
        try {

            // Index 4 is read without a length check, so fewer than five params throws
            // ArrayIndexOutOfBoundsException, which the catch below logs. Index 5 is tried only
            // after its length is checked.
            if (methodParams[4] instanceof Map) {
                headers = (Map) methodParams[4];
            } else if (methodParams.length >= 6 && methodParams[5] instanceof Map) {
                headers = (Map) methodParams[5];
            }

            if (headers != null) {
                // The entry is removed rather than read, so a second pass over the same map finds
                // nothing. A non-String value throws ClassCastException after the entry is already
                // gone.
                String correlationId = (String) headers.remove(strings[1]);
                if (correlationId != null) {
                    RmiEventSink.getInstance().handleCorrelationHeader(correlationId);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[4] + correlationId);
                    }

                }

                // With a zero counter the method stops here and skips both the flag toggle and the
                // trace message.
                if (branchCounter == 0)
                    return null;
                // Flipping this shared flag decides whether JBossRemotingCorrelationInterceptor
                // advances branchCounter on its next call.
                AgentFlags.branchFlag = !AgentFlags.branchFlag;
            }

            // The trace message is reached when no header map was found, or when the counter is
            // nonzero.
            if (logger.isTraceEnabled()) {
                logger.trace(strings[3]);
            }
        } catch (Exception e) {
            logger.warn(strings[2] + MethodExecutionEnvironment.toString(invokedObject, invokedObjectClass, methodName, methodParams), e);
        }

        return null;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String invokedObjectClass, String methodName, Object[] methodParams, Throwable thrownException, Object state, int callerComponentId) {
        // Any call to the end callback fails with IllegalStateException.
        throw new IllegalStateException(strings[0]);
    }

}
