/*
 * Shared base for the RMI exit-call monitors. Every call is reported as an RMI exit point.
 * Subclasses pull a target and an endpoint out of the intercepted call by reflection, and this
 * class turns them into an RMIExitCall and into snapshot properties. beforeExecute either injects
 * correlation or passes control to the inherited exit-call handling. Subclasses override
 * isEntryPoint, injectCorrelation, resolveTarget and resolveEndpoint. getEndpoint wraps
 * resolveEndpoint so that a null result becomes CorrelationHeader.defaultInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public abstract class AbstractRmiExitPoint extends AbstractExitCallMonitor
{
    /** The RMI exit-call monitors have no id of their own: they count as the transaction monitor's interceptors. */
    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    /**
     * Both switches are fixed to true, so no setting is consulted before RMI exit calls are
     * recorded in detail.
     */
    @Override
    protected boolean isDetailedEnabled()
    {
        return true;
    }

    @Override
    protected boolean isEnabled()
    {
        return true;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.RMI;
    }

    @Override
    public void beforeExecute(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        // Entry-point monitors that see an active transaction monitor inject a header with a null
        // context, which makes RmiCorrelationExitPoint write the no-correlation header. They then
        // skip the inherited handling unless AgentFlags.altFlow is set. Non-entry monitors, and
        // calls made with no active monitor, go straight to super.beforeExecute.
        if (isEntryPoint() && TransactionMonitorService3.getActiveMonitor() != null)
        {
            injectCorrelation(methodExecutionEnvironment, null);
            if (!AgentFlags.altFlow)
            {
                return;
            }
        }
        super.beforeExecute(methodExecutionEnvironment);
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment environment, ExitCallFrame callFrame)
    {
        // A failed endpoint resolution reaches RMIExitCall as CorrelationHeader.defaultInstance
        // rather than null.
        CorrelationHeader endpoint = getEndpoint(environment);
        ExitCall exitCall = new RMIExitCall(environment, endpoint);

        return exitCall;
    }

    @Override
    protected void handleSnapshot(final MethodExecutionEnvironment callEnvironment, SnapshotExitCall callInfo) {

        // The flag is copied once, so the toggle at the end follows the value seen when the
        // snapshot began, even if altFlow changes meanwhile.
        boolean altFlow = AgentFlags.altFlow;
        CorrelationHeader endpoint = getEndpoint(callEnvironment);

        // The snapshot carries two properties, the resolved target and the endpoint's full key;
        // resolveTarget is invoked again for the debug message below.
        callInfo.setProperties(new NameValuePair[] {new NameValuePair(RMIExitCallConstants.TARGET.name(), resolveTarget(callEnvironment)),
                                                     new NameValuePair(RMIExitCallConstants.URL.name(), endpoint.getFullKey())});

        if (logger.isDebugEnabled())
        {
            String target = resolveTarget(callEnvironment) + strings[2] + endpoint.getFullKey();
            logger.debug(strings[1] + getClass().getSimpleName() + strings[0] + target);
        }

        // With altFlow set, each snapshot flips the shared AgentFlags.flowToggle, so two snapshots
        // in a row leave it as it was.
        if (altFlow)
        {
            AgentFlags.flowToggle = !AgentFlags.flowToggle;
        }

    }

    /**
     * Supplies the TARGET property and the debug text; the subclasses here return a fixed fallback
     * string on a reflection failure instead of throwing.
     */
    protected abstract String resolveTarget(MethodExecutionEnvironment methodExecutionEnvironment);

    /**
     * Single place where a null from resolveEndpoint is replaced, used by both createExitCall and
     * handleSnapshot.
     */
    private CorrelationHeader getEndpoint(MethodExecutionEnvironment environment)
    {
        CorrelationHeader endpoint = resolveEndpoint(environment);
        return endpoint != null ? endpoint : CorrelationHeader.defaultInstance;
    }

    /**
     * May return null; callers go through getEndpoint.
     */
    protected abstract CorrelationHeader resolveEndpoint(MethodExecutionEnvironment environment);

    /**
     * The logger for this class.
     */
    private static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray("")));

    /**
     * Debug-message fragments for handleSnapshot, decoded at class initialisation: index 1
     * precedes the class name, 0 precedes the target text, and 2 separates the target from the
     * endpoint key.
     */
    private static final String[] strings = {charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray(""))};

    /**
     * A one-character input is XORed here with an extra key before charArrayToString applies its
     * own, so single characters pass through two keys; longer inputs come back unchanged.
     */
    private static char[] stringToCharArray(String value) {
        char[] charArray = value.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '*');
        }
        return charArray;
    }

    // Decodes an encoded string constant.
    private static String charArrayToString(char[] chars) {
        // Each character is XORed in place with one of five key characters, chosen by its position
        // modulo 5; for example, position 7 uses the third key. The array comes fresh from
        // toCharArray, so changing it touches no shared data.
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int keyIndex = i % 5;
            chars[i] = (char) (chars[i] ^ (keyIndex == 0 ? ',' :
                    keyIndex == 1 ? '1' :
                    keyIndex == 2 ? '\003' :
                    keyIndex == 3 ? 'y' : '*'));
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
