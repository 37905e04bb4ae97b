/*
 * Writes a correlation header onto the transport object returned by an intercepted Synapse method.
 * After the method returns, the header text comes from the current transaction through the name
 * resolver. When no transaction is active, it is read instead from a parent object found in a
 * field of the return value. A two-String method on the transport is then called with strings[8]
 * and that text. A missing transport, a missing header or a reflective failure is logged and ends
 * the call without throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * This interceptor adds the correlation header to the object returned by the
 * intercepted Synapse method.
 */
public class SynapseHttpDecorator extends AbstractBciInterceptor {
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static final Logger logger;

    /**
     * Fetched once per instance; getCurrentTransaction is asked again on every method end.
     */
    private final TransactionMonitor transactionInfo = TransactionMonitorService3.getTransactionMonitor();
    private final NameResolver nameResolver = new DefaultNameResolver();

    private static final String[] strings;
    static {

        name = decodeString(xorChars(""));
        description = decodeString(xorChars(""));
        strings = new String[] {
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")) };

        interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpDecorator.ordinal();
        logger = Logger.getLogger(decodeString(xorChars("")));
    }

    public SynapseHttpDecorator() {
        super();
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(final Object target, String className,
        String methodName, Object[] params, int guid) {
        return null;
    }

    public void onMethodEndTracked(final Object target, Object returnValue,
        String className, String methodName, Object[] params,
        Throwable exceptionThrown, final Object returnValueObject, int guid) {
        // Read once at the start, so the whole call uses one value; 0 means non-strict.
        final int strictMode = AgentFlags.strictMode ? 1 : 0;
        final boolean debug = logger.isDebugEnabled();

        // This object is passed in because shouldPassReturnValueToOnMethodEnd returns true, and it
        // is the one that receives the header.
        final Object transport = returnValueObject;

        if (transport == null) {
            logger.warn(strings[13]);
            return;
        }

        final TransactionContext5 tx = this.transactionInfo.getCurrentTransaction();

        String correlationHeader = null;

        // Labelled block: break resolve jumps past the whole if/else to the null check below, with
        // correlationHeader still null.
        resolve:
        if (tx != null) {
            // With an active transaction, the resolver's name for it is used as the header text.
            correlationHeader = this.nameResolver.resolveName(tx);
            if (debug) {
                logger.debug(strings[14] + correlationHeader
                    + strings[3]);
            }
        } else {
            try {

                // With no transaction, the header is read from a parent object held in a field of
                // returnValue.
                final Object parent = ReflectionUtil.getFieldValue(returnValue, strings[11]);

                if (parent == null) {
                    logger.warn(strings[9]);
                    // In non-strict mode a missing parent ends resolution, leaving the header
                    // null.
                    if (strictMode == 0) {
                        break resolve;
                    }
                }

                correlationHeader = (String) ReflectionUtil.invokeMethod(
                    parent, strings[1],
                    ReflectionConstants.NO_PARAM_TYPES,
                    ReflectionConstants.NO_ARGS);

                if (debug) {
                    logger.debug(strings[10] + correlationHeader
                        + strings[12]
                        + parent.hashCode());
                }

            } catch (ReflectionException2 e) {
                // Suppressed reflection errors are not logged; the header stays null and the check
                // below ends the call.
                if (!e.isSuppressed()) {
                    logger.warn(strings[7], e);
                }
            }
        }

        // Null here means no header could be found, so the transport is left unchanged.
        if (correlationHeader == null) {
            if (debug) {
                logger.debug(strings[4]);
            }
            return;
        }

        // Arguments for the two-String method: strings[8] first and the resolved header text
        // second.
        String[] parameters = {
            strings[8],
            correlationHeader};
        try {

            ReflectionUtil.invokeMethod(transport,
                strings[6],
                ReflectionConstants.TWO_STRING_PARAMS,
                parameters);

            if (debug) {
                logger.debug(strings[2] + correlationHeader
                    + strings[0]);
            }
            // A successful write returns here, so the trailing debug line runs only after a
            // failure in strict mode.
            return;
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                logger.warn(strings[5], e);
            }
            // Non-strict mode stops after the warning; strict mode falls through to the final
            // debug message.
            if (strictMode == 0) {
                return;
            }
        }
        if (debug) {
            logger.debug(strings[4]);
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only a one-character input is changed, by XOR with 69; all others come back as their plain
     * characters.
     */
    private static char[] xorChars(final String c) {
        final char[] chars = c.toCharArray();

        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 69);
        }

        return chars;
    }

    /**
     * The keys by index mod 5 are 34, 60, 44, 44 and 69; for example, index 2 uses 44. The array
     * is changed in place and the result is interned.
     */
    private static String decodeString(final char[] decryptedChars) {
        int len;

        for (int i = 0, len$ = len = decryptedChars.length; i < len$; len = ++i) {
            int key = decryptedChars[i];
            switch (i % 5) {
                case 0:
                    key ^= 34;
                    break;
                case 1:
                    key ^= 60;
                    break;
                case 2:
                    key ^= 44;
                    break;
                case 3:
                    key ^= 44;
                    break;
                default:
                    key ^= 69;
                    break;
            }
            decryptedChars[i] = (char) key;
        }
        return new String(decryptedChars).intern();
    }
}
