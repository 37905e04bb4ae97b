/*
 * Defines the WebSocket exit-point interceptor on top of AbstractExitPointInterceptor. For each
 * intercepted call it creates a WebSocketBackendContext that wraps the invoked object, always asks
 * for the exit call to be tracked, and hands the call to the handler returned by
 * WebSocketExitCall.getInstance(). It captures no name fragments at entry or exit and adds no
 * entry state. Its only snapshot detail is the backend context's detail string, when one is
 * present.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class WebSocketInterceptor extends AbstractExitPointInterceptor {
    /**
     * Taken from the registry enum's ordinal, so the id depends on where that constant is declared
     * in the enum.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebSocketExitInterceptor.ordinal();
    private static final String interceptorName = "";
    private static final String interceptorDescription = "";

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 tctx, AbstractExitPointInterceptor interceptorContext, Object invokedObject, String clazz, String method, Object[] args, int currentZone)
    {
        // Only the invoked object is kept; the class, method and arguments are ignored.
        return new WebSocketBackendContext(this, invokedObject);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    protected boolean shouldTrackExitCall() {
        // Returns true unconditionally, so every WebSocket exit call is tracked.
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord backendDescription) {
        // Unconditional as well; the backend record plays no part in the decision.
        return true;
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object invokedObject, String clazz,
            String methodName, Object[] args, Throwable t, Object returnValue, ExitCallFrame frame, TransactionRecord data) {
        // Every call receives whatever getInstance() returns, regardless of arguments, result or
        // thrown exception.
        return WebSocketExitCall.getInstance();
    }

    @Override
    protected boolean shouldCaptureEntry(int remainingNameFrags) {
        // Returning false at both entry and exit means no name fragments are ever taken from
        // WebSocket calls.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int remainingNameFrags) {
        return false;
    }

    @Override
    protected void captureEntryState(Object invokedObject, String clazz, String methodName,
            Object[] methodArguments, Throwable methodInvocationException, Object methodReturnValue, TransactionContext5 tctx,
            int remainingNameFrags) {
    }

    @Override
    protected void captureExitCallState(TransactionRecord backendDescription,
            Object invokedObject, String invokedClassName, String invokedMethodName, Object[] args, Throwable methodInvocationException, Object methodReturnValue, SnapshotExitCall exitCall) {
        // copy the backend detail string into the snapshot exit call
        if(backendDescription instanceof WebSocketBackendContext) {
            final WebSocketBackendContext backend = (WebSocketBackendContext)backendDescription;
            if(backend.getDetail() != null) {
                exitCall.setDetailString(backend.getDetail());
            }
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Marks every exit call from this interceptor with the WEBSOCKET exit-point type.
        return TransactionExitPointType.WEBSOCKET;
    }
}
