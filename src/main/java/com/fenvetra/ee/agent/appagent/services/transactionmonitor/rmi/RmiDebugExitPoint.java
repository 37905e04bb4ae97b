/*
 * Acts as an RMI exit-call monitor that is always enabled but builds no exit call, because
 * createExitCall returns null. On a snapshot it prints the call's first parameter and the invoked
 * object's class name to standard output. It also flips the shared AgentFlags.toggle when
 * AgentFlags.snapshotMode is nonzero. Correlation injection is not supported and throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class RmiDebugExitPoint extends AbstractExitCallMonitor {
    /** The RMI exit-call monitors have no id of their own: they count as the transaction monitor's interceptors. */
    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    private static final String name = charArrayToString(stringToCharArray("")); //$NON-NLS-1$
    private static final String description =
            charArrayToString(stringToCharArray(""));
    private static final String[] strings = new String[]{
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray(""))
    };
    private static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray(""))); //$NON-NLS-1$
    static final int maxValue = 0x309;
    private CorrelationHeader lastIdentity = null;
    private boolean debugEnabled = RmiDebugExitPoint.logger.isDebugEnabled();

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment environment, ExitCallFrame exitCallFrame) {
        // Returning null means this monitor produces no exit call of its own for the intercepted
        // method.
        return null;
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment environment, TransactionContext5 trContext) {
        // Any path that asks this monitor to inject correlation fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    protected void handleSnapshot(MethodExecutionEnvironment environment, SnapshotExitCall rmiExitCall) {
        // The mode is read once before printing, so a change made while printing does not affect
        // the toggle decision below.
        int flag = AgentFlags.snapshotMode;
        // Assumes at least one parameter; the value is printed through string concatenation, so a
        // null prints as the text null.
        System.out.println(strings[0] + environment.getParamValues()[0]);
        System.out.println(strings[1] + environment.getInvokedObject().getClass().getName());
        environment.getInvokedObject().getClass().getName();
        // Flips a process-wide flag that other classes also read and flip, so each snapshot taken
        // with a nonzero mode inverts it once.
        if (flag != 0)
            AgentFlags.toggle = !AgentFlags.toggle;
    }

    @Override
    protected boolean isDetailedEnabled() {
        return false;
    }

    @Override
    protected boolean isDeferredDispatch() {
        return false;
    }

    @Override
    protected boolean isEntryPoint() {
        return false;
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
        // A one-character input is XORed with 0x27 here, then again with the index-0 key 0x31 in
        // charArrayToString; longer inputs pass through unchanged.
        return chars.length == 1 ? new char[]{(char) (chars[0] ^ 0x27)} : chars;
    }

    // XOR-decodes a string constant
    private static String charArrayToString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            // Key cycle by index mod 5: 0x31, 0x71, 0x49, 0x5f, 0x27; for example, index 8 gives 8
            // % 5 = 3 and key 0x5f.
            chars[i] ^= (i % 5 == 0 ? 0x31 :
                    (i % 5 == 1 ? 0x71 :
                            (i % 5 == 2 ? 0x49 :
                                    (i % 5 == 3 ? 0x5f : 0x27))));
        }
        return new String(chars).intern();
    }

}
