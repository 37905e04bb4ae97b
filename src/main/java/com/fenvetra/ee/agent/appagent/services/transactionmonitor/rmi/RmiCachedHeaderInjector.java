/*
 * Writes a correlation header into a map kept in a field of the intercepted call's first
 * parameter. Reflection reads the field and, when it is null, installs a new HashMap through a
 * one-map-argument method on that parameter. beforeExecute drives the injection whenever a
 * transaction monitor is active, always with a null context. The inherited exit-call handling then
 * runs only if AgentFlags.injectMode is nonzero or no monitor is active. A static identity-keyed
 * cache remembers each parameter class whose reflection failed, so later calls skip it. Exit-call
 * creation and snapshot handling throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This RMI exit monitor injects correlation into a header map held by the first parameter.
 * Classes for which the header map cannot be reached are remembered and skipped afterwards.
 */
public class RmiCachedHeaderInjector extends AbstractExitCallMonitor {
    /** The RMI exit-call monitors have no id of their own: they count as the transaction monitor's interceptors. */
    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    /**
     * Each constant passes through stringToCharArray and then charArrayToString once, at class
     * initialization.
     */
    private static final String description = charArrayToString(stringToCharArray(""));
    private static final String name = charArrayToString(stringToCharArray(""));
    private static final String[] strings = new String[]{
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray(""))
    };
    static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray("")));
    /**
     * Holds the parameter classes whose header map could not be reached; the value stored is only
     * the name marker, and containsKey is the only read. The option passed makes keys compare by
     * identity, so each loaded Class is a separate entry.
     */
    private static final Map<Class, Object> injectedClasses =
            new BoundedCache(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    @Override
    public void beforeExecute(MethodExecutionEnvironment environment) {
        // With an active monitor, injection happens here with a null context, so the
        // no-correlation header is what gets written on this path.
        if (TransactionMonitorService3.getActiveMonitor() != null) {
            injectCorrelation(environment, (TransactionContext5) null);
            // A zero injectMode ends the call after injection; any other value also runs the
            // superclass handling.
            if (AgentFlags.injectMode == 0)
                return;
        }
        super.beforeExecute(environment);
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean isDetailedEnabled() {
        return false;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment environment, ExitCallFrame exitCallFrame) {
        throw new UnsupportedOperationException(strings[8]);
    }

    @Override
    protected boolean isEntryPoint() {
        return true;
    }

    /**
     * Inject correlation information into the header map of the first parameter,
     * creating the map if it is missing.
     */
    @Override
    protected void injectCorrelation(MethodExecutionEnvironment environment, TransactionContext5 transactionContext) {
        final Object[] params = environment.getParamValues();
        //First param holds the header map
        Object headerContainer = params[0];
        // params[0] must be non-null: getClass runs before the try block, so a
        // NullPointerException here reaches the caller instead of being logged.
        Class injectedClass = headerContainer.getClass();
        // A class that failed reflection before is skipped without another reflective attempt.
        if (injectedClasses.containsKey(injectedClass))
            return;

        try {
            Map headers = (Map)ReflectionUtil.getFieldValue(headerContainer, strings[5]);
            // A null header field gets a fresh HashMap, passed to the method named by strings[4]
            // with a single Map parameter type; the header is then put into this local reference.
            if (headers == null) {
                headers = new HashMap();
                ReflectionUtil.invokeMethod(headerContainer, strings[4],
                        ReflectionConstants.MAP_PARAMETER_TYPES, new Object[]{headers});
            }
            String extractedCorrelationValue;
            // A non-null context yields a header built from the context and its record; null
            // yields the fixed no-correlation header.
            if (transactionContext != null) {
                extractedCorrelationValue = TransactionDefinitionSet.buildHeader(transactionContext, transactionContext.getRecord());
            } else {
                extractedCorrelationValue = TransactionDefinitionSet.getNoCorrelationHeader();
            }
            headers.put(strings[6], extractedCorrelationValue);
            if (logger.isDebugEnabled())
                logger.debug(strings[3] + extractedCorrelationValue + "");
        } catch (ReflectionException2 iae2) {
            // Only reflection failures are cached, so this class is never tried again; the info
            // line is skipped when the exception reports itself suppressed.
            injectedClasses.put(injectedClass, name);
            if (!iae2.isSuppressed())
                logger.info(strings[7] + injectedClass.getName() + strings[1] + injectedClass.getName() + strings[2] + iae2);
            if (logger.isDebugEnabled())
                logger.debug(strings[7] + injectedClass.getName(), iae2);
        } catch (Exception e) {
            // Other failures, such as a field value that is not a Map, are logged with the
            // environment but not cached, so the next call retries the class.
            logger.error(strings[0] + environment, e);
        }
    }

    @Override
    protected void handleSnapshot(MethodExecutionEnvironment environment, SnapshotExitCall snapshot) {
        throw new UnsupportedOperationException(strings[8]);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only a one-character input changes here, XORed with 0x61 before charArrayToString applies
     * its own index-0 key; any other length passes through as its char array.
     */
    private static char[] stringToCharArray(String s) {
        char[] chars = s.toCharArray();
        return chars.length == 1 ? new char[]{(char) (chars[0] ^ 0x61)} : chars;
    }

    // XOR-decodes a string constant
    private static String charArrayToString(char[] chars) {
        // XORs in place with a key that cycles every five indices: indices 0 to 4 use 0x61, 0x66,
        // 0x46, 0x7f, 0x61, and index 5 starts again at 0x61. Each caller passes a fresh array, so
        // nothing shared is altered.
        for (int i = 0, j = chars.length; i < j; i++) {
            chars[i] ^= (i % 5 == 0 ? 0x61 :
                    (i % 5 == 1 ? 0x66 :
                            (i % 5 == 2 ? 0x46 :
                                    (i % 5 == 3 ? 0x7f : 0x61))));
        }
        // Interning makes equal results share one pooled String instance.
        return new String(chars).intern();
    }

}
