/*
 * Monitors JMS exit calls for the transaction monitor. It reports the JMS exit point type, is
 * always enabled with detail, is not an entry point and does not defer dispatch. Each call gets a
 * JmsDestinationInfo record tied to this monitor. createExitCall reads the monitor's current
 * record, stamps it with the provider name of the invoked object and wraps it with the environment
 * in a JmsConfigApplier. Snapshots get that provider name as their detail string, and correlation
 * injection always throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class JmsExitPoint extends AbstractExitCallMonitor {
    private static final String name;
    private static final String description;
    private static Logger log;

    /**
     * Index 0 prefixes the unsupported-operation message and index 1 the debug message; both are
     * decoded once, when the class loads, before the static block runs.
     */
    private static final String[] strings = {xorDecode(""), xorDecode("")};

    static {
        description = xorDecode("");
        // Assigned before log on the next line, which is looked up by this name; swapping the two
        // lines would pass null to getLogger.
        name = xorDecode("");
        log =  Logger.getLogger(name);
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment env, TransactionContext5 txContext) {
        // Every call fails, with the environment's string form appended to strings[0].
        throw new UnsupportedOperationException(strings[0] + env);
    }

    @Override
    protected void handleSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCall) {
        Object provider = env.getInvokedObject();
        // With no invoked object the snapshot keeps whatever detail string it already had.
        if (provider == null) {
            return;
        }
        String providerName = JmsProviderInfo.getProviderName(env.getInvokedObject());
        exitCall.setDetailString(providerName);
        // The guard skips building the message when debug logging is off.
        if( log.isDebugEnabled() ) {
            log.debug(strings[1] + providerName);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
    	return TransactionExitPointType.JMS;
    }

    @Override
    protected boolean isDeferredDispatch() {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailedEnabled() {
        return true;
    }

    @Override
    protected boolean isEntryPoint() {
        return false;
    }

    /** The exit call's record: the provider's destination, named after the provider of the invoked object. */
    @Override
    protected TransactionRecord createExitCallState(MethodExecutionEnvironment env) {
        return new JmsDestinationInfo(this);
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment env, ExitCallFrame frame) {
        // The cast assumes the monitor's current record is a JmsDestinationInfo; a record of any
        // other type throws ClassCastException here.
        JmsDestinationInfo destination = (JmsDestinationInfo) TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
        destination.setProviderName(JmsProviderInfo.getProviderName(env.getInvokedObject()));
        return new JmsConfigApplier(env, destination);
    }

    /** The provider's exit point has no id of its own: it counts as the transaction monitor's interceptors. */
    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * Static decode for inline use
     */
    private static String xorDecode(String encoded) {
        // Each char is XORed with the key char at i mod 5, e.g. index 7 uses key index 2; XOR
        // undoes itself, so the same loop both encodes and decodes, and intern hands back a shared
        // instance.
        final char[] chars = encoded.toCharArray();
        final String key = "fP\u00123K";
        final int n = chars.length;
        for (int i = 0; i < n; i++) {
            chars[i] ^= key.charAt(i % key.length());
        }
        return new String(chars).intern();
    }
}
