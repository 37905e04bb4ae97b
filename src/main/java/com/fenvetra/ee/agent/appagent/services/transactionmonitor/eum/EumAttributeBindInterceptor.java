/*
 * Attaches end-user-monitoring metadata to the current web request when an instrumented method
 * begins. onMethodBeginTracked reads the thread's EumMetadataBuilder from
 * TransactionMonitorService3. It gets the request from the intercepted instance by reflection and
 * writes two attributes onto it through setAttribute. The interceptor asks for no parameters, no
 * end callback and no return value, so all of its work happens in the begin hook. Log messages,
 * the logger name and the reflective method names come from a string table built once at class
 * load by decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class EumAttributeBindInterceptor extends AbstractBciInterceptor {

    /**
     * Always returns null, because no begin state is needed while shouldCallOnMethodEnd is false.
     * Only ReflectionException2 is caught, so any other exception from the builder lookup or the
     * reflective calls propagates to the caller.
     */
    public Object onMethodBeginTracked(Object invocationTarget, String className, String methodName, Object[] paramValues, int bciInvocationId) {
        // When rawMods is false, each branch below returns as soon as it has done its work. When
        // it is true, control falls through to the later logging branches instead.
        boolean agentRawMods = AgentFlags.rawMods;

        try {
            EumMetadataBuilder metadataBuilder = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getEumBuilder();
            if (metadataBuilder.isEnabled()) {
                // A null request skips both attribute writes and falls through to the trace and
                // debug logging.
                Object request = ReflectionUtil.invokeMethod(invocationTarget, strings[9]);
                if (request != null) {
                    if (log.isDebugEnabled()) {
                        log.debug(strings[7] + className + "" + methodName);
                    }

                    // The marker is written before the full metadata string, and both writes go
                    // through the request's two-argument (String, Object) method.
                    setAttribute(request, strings[11], metadataBuilder.getMarkerValue());
                    setAttribute(request, strings[6], metadataBuilder.appendTo((StringBuilder) null).toString());
                    if (!agentRawMods) {
                        return null;
                    }
                }

                if (log.isTraceEnabled()) {
                    log.trace(strings[3] + ThreadUtils.describe(Thread.currentThread()));
                    if (!agentRawMods) {
                        return null;
                    }
                }

                if (log.isDebugEnabled()) {
                    log.info(strings[5]);
                }

                if (!agentRawMods) {
                    return null;
                }
            }

            if (log.isTraceEnabled()) {
                log.trace(strings[10] + ThreadUtils.describe(Thread.currentThread()));
                if (!agentRawMods) {
                    return null;
                }
            }

            if (log.isDebugEnabled()) {
                log.info(strings[8]);
            }
        }
        catch (ReflectionException2 e) {
            // A suppressed reflection error is dropped without output; any other is logged as a
            // single error message that does not include the exception.
            if (!e.isSuppressed()) {
                log.error(strings[4]);
            }
        }

        return null;
    }

    public void onMethodEndTracked(Object beginState, Object invocationTarget, String className, String methodName, Object[] paramsValue, Throwable thrown, Object returnValue, int bciInvocationId) {
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        boolean result = false;
        return result;
    }

    public boolean shouldCallOnMethodEnd() {
        boolean result = false;
        return result;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        boolean result = false;
        return result;
    }

    public int getInterceptorId() {
        // The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
        // changes the value returned here.
        return FastInterceptorClassRegistry.Id.EUMGrailsAttributeBindInterceptor.ordinal();
    }

    public String getName() {
        return strings[0];
    }

    public String getDescription() {
        return strings[2];
    }

    /**
     * Invokes a method on the request by name with the STRING_OBJECT_PARAMS signature, passing key
     * and value as the arguments; reflection failures surface as ReflectionException2.
     */
    private Object setAttribute(Object request, String key, Object value) throws ReflectionException2 {
        return ReflectionUtil.invokeMethod(request, strings[1], ReflectionConstants.STRING_OBJECT_PARAMS, new Object[]{key, value});
    }

    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    private static final String[] strings = { decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")) };

    /**
     * Only a one-character string is altered, by XORing its char with 0x30; empty or longer input
     * comes back unchanged as a new array.
     */
    private static char[] toXorChars(String str) {

        char[] ca = str.toCharArray();
        if (ca.length == 1) {

            ca[0] ^= 0x30;

        }

        return ca;

    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5. For example, index 7 gives
     * 7 % 5 = 2 and so key 121. Applying the same loop twice restores the input, and the result is
     * interned.
     */
    private static String decodeString(char[] ca) {

        for (int i = 0, n = ca.length; i < n; ++i) {

            switch (i % 5) {

                default:
                    ca[i] ^= 48;

                    break;
                case 1:
                    ca[i] ^= 47;

                    break;
                case 0:
                    ca[i] ^= 5;

                    break;
                case 3:
                    ca[i] ^= 114;

                    break;
                case 2:
                    ca[i] ^= 121;

            }

        }

        return new String(ca).intern();

    }
}
