/*
 * Fills in the hooks of AbstractExitPointInterceptor for HTTP client calls. Every call whose
 * target can be read is tracked, with an HttpExitCall as its state. Backend metadata comes from a
 * shared factory, and only the begin side is captured. Subclasses supply createExitCall and
 * captureEntryState, and may switch entry capture off when they cannot change the request. A
 * snapshot's exit call shows the detail string from the call info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * An HTTP client exit point: the subclass reads the call's target ({@link #createExitCall}) from the intercepted
 * client object, the exit call is recorded as an {@link HttpExitCall} whose backend is resolved by the HTTP backend
 * rules ({@link HttpExitCallMetadataFactory}), and the subclass writes the correlation header into the outgoing
 * request at the call's begin ({@code captureEntryState}).
 */
public abstract class AbstractHttpInterceptor extends AbstractExitPointInterceptor {

    /** The HTTP call the intercepted method makes, or null when it can't be read (no exit call is recorded). */
    protected abstract HttpExitCallInfo createExitCall(Object invokedObject, String className, String methodName,
                                                       Object[] params);

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 threadContext, AbstractExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] params, int siteId) {
        HttpExitCallInfo info = createExitCall(invokedObject, className, methodName, params);
        // A null info means no record, so this call is not tracked.
        return info != null ? new HttpExitCall(this, info) : null;
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object invokedObject, String className, String methodName,
                                                        Object[] params, Throwable thrown, Object returnValue,
                                                        ExitCallFrame frame, TransactionRecord record) {
        // Metadata comes from the factory alone; the call's arguments, result and thrown error are
        // not consulted.
        return HttpExitCallMetadataFactory.createMetadata();
    }

    @Override
    protected boolean shouldTrackExitCall() {
        // Tracking is on for every HTTP exit point and for every record they produce.
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord record) {
        return true;
    }

    /** The correlation header goes into the request before it is sent. */
    @Override
    protected boolean shouldCaptureEntry(int siteId) {
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int siteId) {
        // Nothing is read from the response when the call ends.
        return false;
    }

    /** The snapshot's exit call shows the URL called. */
    @Override
    protected void captureExitCallState(TransactionRecord record, Object invokedObject, String className, String methodName,
                                        Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall exitCall) {
        // Records from other interceptors, and a missing snapshot entry, are ignored.
        if (record instanceof HttpExitCall && exitCall != null) {
            exitCall.setDetailString(((HttpExitCall) record).getInfo().getDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Every subclass reports itself as an HTTP exit point.
        return TransactionExitPointType.HTTP;
    }
}
