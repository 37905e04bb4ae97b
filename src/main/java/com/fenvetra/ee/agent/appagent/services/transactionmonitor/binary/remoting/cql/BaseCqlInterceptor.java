/*
 * Supplies the shared exit-point setup for the CQL interceptors. Each instance looks up, in
 * TransactionMonitorService3.namedHandlers, the handler registered under the name built in the
 * static block, and keeps that handler's backend resolver. createExitCallHandler hands that
 * resolver back for every call. Entry and exit capture are off for every method id, and the exit
 * point is reported as CUSTOM under that same name. Class initialisation runs the static block
 * before any instance reads exitPointName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class BaseCqlInterceptor extends AbstractExitPointInterceptor {
    /**
     * Built once per instance from the static exitPointName. The entry registered under that name
     * must be an AGenericExitPointDelegate for construction to succeed.
     */
    private final AGenericExitTypeBackendResolver backendResolver = ((AGenericExitPointDelegate)TransactionMonitorService3.namedHandlers.get(BaseCqlInterceptor.exitPointName)).getBackendResolver();
    private static final String exitPointName;

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord txRecord) {
        // Not final: the base answer is no tracking, and a subclass may override it.
        return false;
    }

    @Override
    protected final ExitCallBackendInfo createExitCallHandler(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] parameters, Throwable exception, Object returnVal, ExitCallFrame exitCall, TransactionRecord txRecord) {
        // The same resolver serves as backend info for every call, and none of the arguments is
        // consulted.
        return this.backendResolver;
    }

    @Override
    protected final boolean shouldCaptureEntry(int methodHashId) {
        // With this check and shouldCaptureExit both false for every method id, captureEntryState
        // below has nothing to record.
        return false;
    }

    @Override
    protected final boolean shouldCaptureExit(int methodHashId) {
        return false;
    }

    @Override
    protected final void captureEntryState(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] parameters, Throwable exception, Object returnVal, TransactionContext5 txContext, int methodHashId) {
    }

    @Override
    protected final TransactionExitPointType getExitPointType() {
        // Together with getExitPointName, this reports every call to the generic exit point
        // resolved above.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName() {
        return exitPointName;
    }

    static {
        // Each character is XORed in place with a key picked by its position modulo 5 (keys 89,
        // 93, 65, 36, 100). Position 7, for example, uses 7 % 5 = 2, which is key 65.
        char[] xordChars = "".toCharArray();
        int charNum = xordChars.length;
        char[] decodedChars = xordChars;

        int i;
        for(i = 0; charNum > i; ++i) {
            xordChars = decodedChars;
            int keyIdx = i;
            char charToDecode = decodedChars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 100;
            }

            xordChars[keyIdx] = (char)(charToDecode ^ key);
        }

        i = charNum;
        // Interning gives the name one shared instance for every lookup that uses it.
        exitPointName = (new String(decodedChars)).intern();
    }
}
