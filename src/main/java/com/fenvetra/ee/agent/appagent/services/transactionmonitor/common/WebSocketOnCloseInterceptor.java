/*
 * On entry to an intercepted call, finds the first argument that is an instance of a named class,
 * reads a Set field from it by reflection, and hands each element to TrackedObjectHandler.handle.
 * The exit hook does nothing. Names, id and logger are set once in the static initializer, and
 * reflection failures are logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Set;

public class WebSocketOnCloseInterceptor extends AbstractBciInterceptor {

    /**
     * All of these are assigned once, in the static block below.
     */
    private static final int interceptorId;
    private static final String[] decodedStrings;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger logger;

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

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int interceptorId) {
        int interceptFlag = AgentFlags.interceptFlag;
        if (!AgentStateChecker.isEnabled()) return null;
        try {
            if (params != null && params.length > 0) {

                Object cm = null;
                // The first non-null argument matching the class name wins, and later matches are
                // ignored.
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null) {
                        if (ReflectionUtil.isInstanceOf(decodedStrings[3], params[i])) {
                            cm = params[i];
                            break;
                        }
                    }
                }
                if (cm != null) {
                    // The field is read by name from the matching argument, and a null set means
                    // nothing is handled.
                    Set set = (Set) ReflectionUtil.getFieldValue(cm, decodedStrings[1]);
                    if (set != null) {
                        for (Object session : set) {
                            TrackedObjectHandler.handle(session);
                            if (interceptFlag != 0)
                                break;
                        }
                        if (logger.isDebugEnabled())
                            logger.debug(decodedStrings[5] + set.size() + decodedStrings[4]);
                        return null;
                    }
                }
                return null;
            }
        } catch (ReflectionException2 e) {
            // Suppressed reflection failures are not logged; a missing class is always logged with
            // its message, and both paths return null.
            if (!e.isSuppressed())
                logger.warn(decodedStrings[2], e);
        } catch (ClassNotFoundException e) {
            logger.warn(decodedStrings[0] + e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object target, Object returnVal, String className, String methodName, Object[] params, Throwable exception, Object state, int interceptorId) {
    }

    static {
        String[] values = new String[6];
        values[0] = decodeString("".toCharArray());
        values[1] = decodeString("".toCharArray());
        values[2] = decodeString("".toCharArray());
        values[3] = decodeString("".toCharArray());
        values[4] = decodeString("".toCharArray());
        values[5] = decodeString("".toCharArray());

        // The id is the ordinal of this class's entry in the registry enum, so reordering that
        // enum changes the id.
        interceptorId = FastInterceptorClassRegistry.Id.WebSocketOnCloseInterceptor.ordinal();
        interceptorName = decodeString("".toCharArray());
        interceptorDescription = decodeString("".toCharArray());

        decodedStrings = values;

        // The logger is created last because it is named by interceptorName, which must already be
        // decoded.
        logger = Logger.getLogger(interceptorName);
    }

    /**
     * Xors each character in place with one of five keys chosen by its position modulo 5; callers
     * pass fresh arrays from toCharArray, so the mutation is not shared.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 80;
                    break;
                case 1:
                    chars[i] ^= 57;
                    break;
                case 2:
                    chars[i] ^= 118;
                    break;
                case 3:
                    chars[i] ^= 101;
                    break;
                default:
                    chars[i] ^= 103;
                    break;
            }
        }
        return new String(chars).intern();

    }
}
