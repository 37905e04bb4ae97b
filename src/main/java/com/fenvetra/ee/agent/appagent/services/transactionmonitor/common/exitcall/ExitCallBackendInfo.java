/*
 * Callback for exit-call processing. When an exit call finishes, the implementation receives the
 * target object, class and method names, arguments, thrown exception, return value, exit frame and
 * the call's record, and derives the backend's identity from them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;

/**
 * Collects what identifies an exit call's backend when the call ends (the exit-call processors,
 * {@link AbstractExitCallProcessor}), as an exit point hands it the call.
 */
public interface ExitCallBackendInfo {
    void reportExit(Object thisObj, String clazzName, String methodName, Object[] paramValues, Throwable exception,
                    Object returnVal, ExitCallFrame exitPoint, TransactionRecord txRecord);
}
