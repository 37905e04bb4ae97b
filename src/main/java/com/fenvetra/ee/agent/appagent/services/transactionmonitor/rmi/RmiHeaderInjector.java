/*
 * Writes a correlation header into a map found in a field of the intercepted call's second
 * parameter. The map's method is invoked reflectively with two Object arguments. beforeExecute
 * injects with a null context whenever a transaction monitor is active. It then defers to the
 * superclass only when AgentFlags.injectMode is nonzero or no monitor is active. Reflection
 * failures are logged on every call, because failing classes are not remembered. Exit-call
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
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * This RMI exit call monitor injects correlation information into the header map of an RMI call.
 */
public class RmiHeaderInjector extends AbstractExitCallMonitor {
    /** The RMI exit-call monitors have no id of their own: they count as the transaction monitor's interceptors. */
    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    private static final String name = charArrayToString(stringToCharArray("")); //$NON-NLS-1$
    private static final String description = charArrayToString(stringToCharArray(""));
    /**
     * Field and method names used reflectively on the second parameter and on the map it holds.
     */
    private static final String mapFieldName = charArrayToString(stringToCharArray("")); //$NON-NLS-1$
    private static final String putMethodName = charArrayToString(stringToCharArray("")); //$NON-NLS-1$
    private static final String[] strings = new String[]{
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray(""))
    };
    static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray(""))); //$NON-NLS-1$
    /**
     * Parameter types for the reflective lookup, so the method found on the map must take two
     * Object arguments.
     */
    private static final Class<?>[] putParamTypes = new Class<?>[]{
            Object.class, Object.class
    };

    @Override
    public void beforeExecute(MethodExecutionEnvironment environment) {
        // Injection always receives a null context here, so the no-correlation header is written
        // on this path.
        if (TransactionMonitorService3.getActiveMonitor() != null) {
            injectCorrelation(environment, (TransactionContext5) null);
            // A zero injectMode stops after injection; otherwise the superclass handling also
            // runs.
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
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected boolean isEntryPoint() {
        return true;
    }

    /**
     * Inject correlation information into the map held by the second parameter.
     */
    @Override
    protected void injectCorrelation(MethodExecutionEnvironment environment, TransactionContext5 transactionContext) {
        Map messageMap = null;
        Class clazz = null;
        try {
            // The second parameter holds the map; clazz is set before either reflective call so
            // that the failure log can name the class.
            Object rmiInvocation = environment.getParamValues()[1];
            clazz = rmiInvocation.getClass();
            messageMap = (Map)ReflectionUtil.getFieldValue(rmiInvocation, mapFieldName);

            // If context is null, assume no correlation.
            String extractedCorrelationValue;
            // A null context means no correlation, so the fixed no-correlation header is used;
            // otherwise the header is built from the context and its record.
            if (transactionContext != null) {
                extractedCorrelationValue = TransactionDefinitionSet.buildHeader(transactionContext, transactionContext.getRecord());
            } else {
                extractedCorrelationValue = TransactionDefinitionSet.getNoCorrelationHeader();
            }

            // The key comes from strings[5] and the value is the header just chosen.
            ReflectionUtil.invokeMethod(messageMap, putMethodName, putParamTypes, new Object[]{
                    strings[5], extractedCorrelationValue
            });
            if (logger.isDebugEnabled())
                logger.debug(strings[4] + extractedCorrelationValue + "");
        } catch (ReflectionException2 iae2) {
            // Unlike the cached variant, the failing class is not recorded, so every later call
            // repeats the reflective attempt and may log again.
            if (!iae2.isSuppressed())
                logger.info(strings[6] + clazz.getName() + strings[3] + iae2);
            if (logger.isDebugEnabled())
                logger.debug(strings[2] + clazz.getName(), iae2);
        } catch (Exception e) {
            // A missing or null second parameter, or a field value that is not a Map, ends up here
            // and is logged with the environment.
            logger.error(strings[1] + environment, e);
        }
    }

    @Override
    protected void handleSnapshot(MethodExecutionEnvironment environment, SnapshotExitCall snapshot) {
        throw new UnsupportedOperationException(strings[0]);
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

    private static char[] stringToCharArray(String s) {
        char[] chars = s.toCharArray();
        // A one-character input is XORed with 0x59 here, then with the index-0 key 0x0c in
        // charArrayToString; longer inputs pass through.
        return chars.length == 1 ? new char[]{(char) (chars[0] ^ 0x59)} : chars;
    }

    // XOR-decodes a string constant
    private static String charArrayToString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            // Key cycle by index mod 5: 0x0c, 0x7b, 0x55, 0x10, 0x59; for example, index 6 gives 6
            // % 5 = 1 and key 0x7b.
            chars[i] ^= (i % 5 == 0 ? 0x0c :
                    (i % 5 == 1 ? 0x7b :
                            (i % 5 == 2 ? 0x55 :
                                    (i % 5 == 3 ? 0x10 : 0x59))));
        }
        return new String(chars).intern();
    }

}
