/*
 * A contract for detecting an endpoint at a synchronous entry or at an asynchronous continuation,
 * and then ending metric collection. detectEndpoint gets the intercepted call along with the
 * transaction, handler and matcher context. detectAsyncEndpoint gets the call along with the
 * exit-call context it continues from. finishCollecting closes the work with an error flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Detects the service endpoint an entry serves (and the one an asynchronous hand-off continues), and collects its
 * metrics until the entry ends: {@link ServiceEndpointDetector}.
 */
public interface ServiceEndpointFactory {

    /**
     * className, methodName and params describe the intercepted method, and entryPointType is the
     * numeric type of the entry being detected.
     */
    ServiceEndpoint detectEndpoint(TransactionContext3 transaction, TransactionContext5 snapContext, Object obj, String className,
                                   String methodName, Object[] params, int entryPointType, TransactionMonitor tContext,
                                   EntryPointHandler entryPointHandler, InterceptorHandler interceptorHandler,
                                   MatchPointMatcher matchPointMatcher, TransactionContext2 tranContext);

    ServiceEndpoint detectAsyncEndpoint(Object obj, String className, String methodName, Object[] params, int entryPointType,
                                        ExitCallContext2 context, TransactionContext5 transactionContext, TransactionMonitor tContext);

    /**
     * It receives no endpoint, so it acts on what the implementation recorded during detection.
     */
    void finishCollecting(boolean isErrorTransaction);
}
