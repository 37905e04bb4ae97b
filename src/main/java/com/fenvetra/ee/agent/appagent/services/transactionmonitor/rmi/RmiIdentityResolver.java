/*
 * Supplies the two lookups that AbstractRmiExitPoint asks of an RMI exit point. resolveTarget
 * returns the declaring class's simple name and the method name of the Method found in the fourth
 * parameter. resolveEndpoint reads an endpoint object from a field of the invoked object and
 * builds a CorrelationHeader from its host and port fields. When no host is set, it falls back to
 * the agent's own host information. Correlation injection is not supported here and throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class RmiIdentityResolver extends AbstractRmiExitPoint {
    private static final Logger logger = Logger.getLogger(
            charArrayToString(stringToCharArray(""))); //$NON-NLS-1$
    private static final String description = charArrayToString(stringToCharArray("")); //$NON-NLS-1$

    @Override
    protected String resolveTarget(MethodExecutionEnvironment environment) {
        // The mode is read before resolving; a nonzero value flips the shared AgentFlags.toggle
        // once per call.
        int flag = AgentFlags.resolveMode;
        final Object[] params = environment.getParamValues();
        // The fourth parameter must be a java.lang.reflect.Method; any other type throws
        // ClassCastException.
        Method methodName = (Method)params[3];
        int actualCapacity = 32;
        StringBuilder builder = new StringBuilder(actualCapacity);
        String simpleName = methodName.getDeclaringClass().getSimpleName();
        builder.append(simpleName);
        char aChar = '.';
        String name = methodName.getName();
        // For a method named lookup declared in class Registry, this yields Registry.lookup; 32 is
        // only the builder's starting capacity and grows for longer names.
        String toString = builder.append(aChar).append(name).toString();
        if (flag != 0)
            AgentFlags.toggle = !AgentFlags.toggle;
        return toString;
    }

    @Override
    protected CorrelationHeader resolveEndpoint(MethodExecutionEnvironment environment) {
        try {
            // The invoked object's field strings[1] holds the endpoint; the host and port are then
            // read from that endpoint.
            Object endpoint = ReflectionUtil.getFieldValue(environment.getInvokedObject(), strings[1]);
            String host = (String)ReflectionUtil.getFieldValue(endpoint, strings[0]);
            // An empty first host field falls back to the second host field, strings[3].
            if (StringUtils.isEmpty(host))
                host = (String)ReflectionUtil.getFieldValue(endpoint, strings[3]);
            String hostname;
            // If the host is still blank, the agent's unique host information from the
            // configuration channel is used instead.
            if (StringUtils.isBlank(host))
                hostname = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getUniqueHostInformation();
            else
                hostname = host;
            // The port field is unboxed from Integer; only ReflectionException2 is caught, so a
            // null or non-Integer value raises an unchecked exception to the caller.
            String s = Integer.toString((Integer)ReflectionUtil.getFieldValue(endpoint, strings[5]));
            return new CorrelationHeader(hostname, s, strings[2]);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.error(strings[4] + environment, reflectionException2);
            }
        }
        // Null is returned after a reflection failure, logged unless the exception reports itself
        // suppressed.
        return null;
    }

    @Override
    protected boolean isEntryPoint() {
        return false;
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment environment, TransactionContext5 context) {
        throw new UnsupportedOperationException();
    }

    /**
     * This array is initialized after logger and description in textual order; neither of those
     * reads it, but any static initializer placed above it would see null.
     */
    private static final String[] strings = new String[]{
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray(""))
    };

    @Override
    public String getName() {
        return strings[6];
    }

    public String getDescription() {
        return description;
    }

    private static char[] stringToCharArray(String s) {
        char[] chars = s.toCharArray();
        // A one-character input is XORed with 0x06 here, then with the index-0 key 0x6b in
        // charArrayToString; longer inputs pass through.
        return chars.length == 1 ? new char[]{(char) (chars[0] ^ 0x06)} : chars;
    }

    // XOR-decodes a string constant
    private static String charArrayToString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            // Key cycle by index mod 5: 0x6b, 0x15, 0x40, 0x30, 0x06; for example, index 9 gives 9
            // % 5 = 4 and key 0x06.
            chars[i] ^= (i % 5 == 0 ? 0x6b :
                    (i % 5 == 1 ? 0x15 :
                            (i % 5 == 2 ? 0x40 :
                                    (i % 5 == 3 ? 0x30 : 0x06))));
        }
        return new String(chars).intern();
    }
}
