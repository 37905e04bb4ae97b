/*
 * Begin-only hook whose first parameter is a pipeline object. It reads a Map field from that
 * object by reflection, removes the correlation entry and passes any non-null value to
 * RmiEventSink. After the lookup, whether it succeeded or not, it increments the shared
 * AgentFlags.branchCounter when AgentFlags.branchFlag is set. The other two interceptors read that
 * counter to choose whether to return early, and JBossRemoting3CorrelationInterceptor flips the
 * flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Map;

public class JBossRemotingCorrelationInterceptor extends AbstractBciInterceptor {
    /**
     * The id is the registry enum's ordinal for this interceptor.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JBossRemotingServerCorrelationInterceptor.ordinal();
    static Logger logger;
    private static final String name;
    private static final String description;
    private static final String strings[];

    private static char[] stringToXorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ (char) 76);
        }
        return chars;
    }

    /**
     * Keys cycle by index modulo 5, for example index 3 takes key 44 and index 5 wraps back to key
     * 67.
     */
    private static String xorDecode(char chars[]) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            char aChar = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (aChar ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Index 0 is the end-hook error, 1 the context key, 2 the field name, 3 the warning
        // prefix, 4 the debug prefix and 5 the trace text.
        final String decoded[] = new String[6];
        description = xorDecode(stringToXorChars(""));
        name = xorDecode(stringToXorChars(""));
        decoded[0] = xorDecode(stringToXorChars(""));
        decoded[1] = xorDecode(stringToXorChars(""));
        decoded[2] = xorDecode(stringToXorChars(""));
        decoded[3] = xorDecode(stringToXorChars(""));
        decoded[4] = xorDecode(stringToXorChars(""));
        decoded[5] = xorDecode(stringToXorChars(""));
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

        // The counter is copied once, and the increment below builds on this copy, not on a fresh
        // read.
        final int branchCounter = AgentFlags.branchCounter;

        // This is read outside the try, so an empty params array throws from this method.
        Object servicePipeline = methodParams[0];
        try {
            Map context = (Map) ReflectionUtil.getFieldValue(servicePipeline, strings[2]);
            if (context != null) {

                // Removing the entry consumes it from the pipeline's map, so later readers of that
                // map no longer see it.
                String correlationId = (String) context.remove(strings[1]);
                if (correlationId != null) {
                    RmiEventSink.getInstance().handleCorrelationHeader(correlationId);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[4] + correlationId);
                    }

                }

            }
            // The trace is written when the field was null or the counter is nonzero.
            if (context == null || branchCounter != 0) {
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[5]);
                }
            }
        } catch (Exception e) {
            logger.warn(strings[3] + MethodExecutionEnvironment.toString(invokedObject, invokedObjectClass, methodName, methodParams), e);
        }

        // This runs after the try even when an exception was caught. For example, a counter of 0
        // with the flag set becomes 1, and the other interceptors then stop taking their
        // zero-counter early return.
        if (AgentFlags.branchFlag) {
            AgentFlags.branchCounter = branchCounter + 1;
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
