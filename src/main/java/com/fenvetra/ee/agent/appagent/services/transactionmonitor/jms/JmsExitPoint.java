package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class JmsExitPoint extends ExitInterceptor {
    private static final String name;
    private static final String description;
    private static Logger log;

    private static final String[] strings = {xorDecode(""), xorDecode("")};

    static {
        description = xorDecode("");
        name = xorDecode("");
        log =  Logger.getLogger(name);
    }

    @Override
    protected void invokeUnsupported(MethodExecutionEnvironment env, TransactionContext5 txContext) {
        throw new UnsupportedOperationException(strings[0] + env);
    }

    @Override
    protected void captureSnapshotExit(MethodExecutionEnvironment env, SnapshotExitCall exitCall) {
        Object provider = env.getInvokedObject();
        if (provider == null) {
            return;
        }
        String providerName = JmsProviderInfo.getProviderName(env.getInvokedObject());
        exitCall.setDetailString(providerName);
        if( log.isDebugEnabled() ) {
            log.debug(strings[1] + providerName);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
    	return TransactionExitPointType.JMS;
    }

    @Override
    protected boolean isAsync() {
        return false;
    }

    @Override
    protected boolean isTracked() {
        return true;
    }

    @Override
    protected boolean isExitPoint() {
        return true;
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
        final char[] chars = encoded.toCharArray();
        final String key = "fP\u00123K";
        final int n = chars.length;
        for (int i = 0; i < n; i++) {
            chars[i] ^= key.charAt(i % key.length());
        }
        return new String(chars).intern();
    }
}
