/*
 * Entry interceptor that chooses the object identifying a call. It reads a field from the second
 * argument and returns that value when it is present, and otherwise returns the invoked object
 * itself. It requests parameters at method begin, which resolveIdentifier reads, and reports
 * itself always active. Its id is the ordinal of the SynapseCallbackIdentificationInterceptor
 * registry entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class SynapseCallbackIdentifier extends EntryInterceptor2 {

    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final int interceptorId;
    private static final String[] strings;
    private static final Logger logger;
    static {
        interceptorName = decodeString(decodeChars(""));
        interceptorDescription = decodeString(decodeChars(""));
        strings = new String[]{
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars(""))};

        interceptorId = FastInterceptorClassRegistry.Id.SynapseCallbackIdentificationInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * resolveIdentifier reads params[1], so it depends on parameters being passed here.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object resolveIdentifier(Object self, Object[] params) {
        if (null != params && 1 < params.length) {
            // Use an object read from the second parameter; fall back to the invoked object
            Object messageContext = params[1];
            if (null != messageContext) {
                try {
                    Object callback = ReflectionUtil.getFieldValue(messageContext, strings[4]);
                    if (null != callback) {
                        if (logger.isDebugEnabled()) {
                            // Only the hash code of the found object is logged, not its contents.
                            logger.debug(strings[0] + callback.hashCode() + strings[3]);
                        }
                        return callback;
                    }

                } catch (ReflectionException2 e) {
                    // Failures that report themselves as suppressed are dropped silently. The rest
                    // are logged as warnings before falling back.
                    if (! e.isSuppressed()) {
                        logger.warn(strings[2], e);
                    }
                }
            }
        }

        // Reached on every fallback path, including after a warning.
        logger.debug(strings[1]);
        return self;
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

    @Override
    protected boolean isActive() {
        return true;
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is changed, by XOR with 91.
        if (chars.length == 1) {
            chars[0] = ((char) (chars[0] ^ 91));
        }
        return chars;
    }

    // XOR with a repeating five-character key
    private static String decodeString(char[] chars) {
        int len$ = chars.length;
        // Each char is XORed in place with the key char at i % 5, and the result is interned.
        for (int i = 0; len$ > i; i++) chars[i] = ((char) (chars[i] ^ "\111\133\047\067\133".charAt(i % 5)));
        return new String(chars).intern();
    }

}
