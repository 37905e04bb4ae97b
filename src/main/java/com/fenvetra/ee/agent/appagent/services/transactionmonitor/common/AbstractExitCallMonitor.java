/*
 * Tracks one instrumented outbound call per call frame. beforeExecute picks the current
 * transaction context, or else the caller trace entry, as the frame; it then creates or reuses a
 * TransactionRecord on that frame, may resolve the call's target name, and may start a correlation
 * snapshot. afterExecute reads the same record back, computes its duration and builds a
 * SnapshotExitCall, then routes the call to the network reporter, metrics, the error service and
 * the snapshot. The record on the frame is the state the two methods share, so afterExecute acts
 * only on a record whose key matches this monitor, and clears it in its finally block.
 * dispatchExitCall is the static fan-out used by the instance path, by reportPendingExitCalls and
 * by reportExitCall, while subclasses supply the exit point type, enablement switches, the
 * ExitCall factory, correlation injection and snapshot handling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.Service;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumDatabase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkReporter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * Common behaviour of exit call monitors: keeps the exit call record on the current call frame when the instrumented
 * method is entered and reports the exit call when it returns.
 */
public abstract class AbstractExitCallMonitor extends AbstractTransactionMonitor implements ExitCallMonitor {

    /**
     * Assigned once in the static initializer at the end of the class, after stringTable is built;
     * instance fields read it safely only because instances exist after class initialization has
     * finished.
     */
    private static final Logger LOG;

    /**
     * Logger level captured when each monitor instance is constructed, so resolveExitCall and
     * reportSnapshotExitCall do not see later level changes, whereas beforeExecute and
     * afterExecute query the logger on every call.
     */
    private boolean debugEnabled = LOG.isDebugEnabled();

    /**
     * Construction-time trace level, read by logExitCall and shouldSkipExitCall; like debugEnabled
     * it is not refreshed afterwards.
     */
    private boolean traceEnabled = LOG.isTraceEnabled();

    /**
     * Sentinel for no custom exit point id; hasCustomExitPointId compares against it, and
     * reportPendingExitCalls and dispatchExitCall test the literal -1, which is the same value.
     */
    protected static final long UNSET_VALUE = -1;

    /**
     * Creates or reuses the exit call record of the current call frame.
     */
    @Override
    public void beforeExecute(MethodExecutionEnvironment eMethodExecutionEnvironment) {
        // Read once so every branch in this call sees the same diagnostics flag; when it is zero
        // several branches below return early instead of logging again or keeping the record.
        int recordThreadId = AgentFlags.diagnosticsMode;
        final boolean bDebug = LOG.isDebugEnabled();
        final boolean bTrace = LOG.isTraceEnabled();

        if (bTrace) {
            // The environment may be null only as far as this log line goes; it is dereferenced
            // without a check further down.
            LOG.trace(stringTable[15] + (eMethodExecutionEnvironment == null ? stringTable[12] : eMethodExecutionEnvironment.toString()));
        }

        TransactionContext5 currentContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        // Cached on the inherited field so subclass hooks can read the context; it is overwritten
        // on every call, so it holds whatever the latest call on this instance found.
        this.currentContext = currentContext;
        // The caller trace entry is the fallback frame when the thread has no current transaction.
        TransactionContext4 previousContext = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();

        // No usable frame: both are null, or only an empty caller entry exists. Entry-point
        // monitors that collect errors still inject correlation with a null context, and the
        // thread context may then be reset by cleanUpExitCalls.
        if (currentContext == null && (previousContext == null || previousContext.isEmpty())) {
            // not inside a transaction context
            if (isEntryPoint() && TransactionMonitorService3.getTransactionMonitor().isCollectingErrors()) {
                injectCorrelation(eMethodExecutionEnvironment, null);
            }

            cleanUpExitCalls();
            return;
        }
        // Suppressed and deferred types are rejected here, before any record is created or stored
        // on the frame.
        if (shouldSkipExitCall(currentContext)) {
            return;
        }

        // The current context wins over the caller entry; both are used through ExitCallFrame, so
        // the rest of the method treats them alike.
        ExitCallFrame frame = currentContext != null ? currentContext : previousContext;

        try {
            if (bTrace) {
                LOG.trace(stringTable[21] + currentContext + stringTable[7] + eMethodExecutionEnvironment + "");
            }

            TransactionRecord record = null;
            boolean bRecordCreated = false;
            // A record already on this frame is reused rather than replaced, so its existing name
            // and exit call info survive.
            record = frame.getRecord();

            if (record == null) {
                // there is no record yet for the current call frame
                record = createExitCallState(eMethodExecutionEnvironment);

                // Overrides of createExitCallState may return null; the frame is left without a
                // record and afterExecute will then return at once.
                if (record == null) {
                    LOG.debug(stringTable[19]);
                    return;
                }

                // new record created - save it on the call frame
                frame.setRecord(record);
                bRecordCreated = true;
                if (LOG.isDebugEnabled()) {
                    LOG.debug(stringTable[23] + record.toString());
                    // With the diagnostics flag non-zero, the new record is logged a second time
                    // with the message used for a reused record.
                    if (recordThreadId != 0 && LOG.isDebugEnabled()) {
                        LOG.debug(stringTable[22] + record.toString());
                    }
                }
            }
            else if (LOG.isDebugEnabled()) {
                LOG.debug(stringTable[22] + record.toString());
            }

            // Early resolution runs only when the subclass enables detailed mode and the record
            // has neither a resolved name nor exit call info, so a reused record that already has
            // either is not resolved again.
            if (isDetailedEnabled() && record.getName2() == null && record.getExitCallInfo() == null) {
                // Resolution failed: entry-point monitors that propagate still start a snapshot so
                // correlation is injected, and with the diagnostics flag zero the record is
                // discarded right after that.
                if (!resolveExitCall(record, eMethodExecutionEnvironment, frame)) {
                    if (currentContext != null && isEntryPoint() && shouldPropagate()) {
                        startExitCallSnapshot(currentContext, record, eMethodExecutionEnvironment);

                        if (recordThreadId == 0) {
                            // discard the record because it has no information to be collected
                            frame.setRecord(null);
                            return;
                        }
                    }

                    // A failure with no current transaction means the frame was the caller entry;
                    // at trace level the call stack is logged through a new Exception.
                    if (currentContext == null) {
                        LOG.debug(stringTable[17]);

                        if (LOG.isTraceEnabled()) {
                            // log an exception to show the call stack
                            LOG.trace(stringTable[20], new Exception());
                        }
                    }

                    // Discarding the record makes afterExecute return without reporting this call.
                    frame.setRecord(null);
                    return;
                }
            }

            // Only the call that created the record names it after the transaction, and registers
            // it only while the context has a snapshot that has not completed.
            if (currentContext != null && bRecordCreated) {
                record.setName(currentContext.getTransactionName());

                if (currentContext.hasSnapshot() && !currentContext.isCompleted()) {
                    // Registration goes to the transaction monitor's exit-call monitor, the same
                    // target that this class's own register method delegates to.
                    TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().register(currentContext, getExitPointType(), record);
                }
            }

            // startExitCallSnapshot uses record.isError as its started marker, so a reused record
            // that already started is not injected twice; currentContext may be null here when the
            // frame is the caller entry.
            if (isEntryPoint() && shouldPropagate()) {
                startExitCallSnapshot(currentContext, record, eMethodExecutionEnvironment);
            }

            if (bDebug) {
                // Goes through logExitCall, so skipped exit point types are logged at trace
                // instead of debug.
                logExitCall(stringTable[13] + getName() + stringTable[18] + record);
            }
        }
        catch (Throwable t) {
            // Reportable throwables are logged as errors and, with the diagnostics flag zero, not
            // logged again at debug; in every case the catch leaves any record on the frame.
            if (ThrowableFilter.isReportable(t)) {
                LOG.error(stringTable[14] + eMethodExecutionEnvironment + stringTable[8] + getExitPointType() + stringTable[16] + currentContext, t);
                if (recordThreadId == 0) {
                    return;
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(stringTable[14] + eMethodExecutionEnvironment + stringTable[8] + getExitPointType() + stringTable[16] + currentContext, t);
            }

        }
    }

    /**
     * Completes the exit call record of the current call frame and reports the exit call.
     */
    @Override
    public void afterExecute(MethodExecutionEnvironment eMethodExecutionEnvironment) {
        final int recordThreadId = AgentFlags.diagnosticsMode;
        final boolean bDebug = LOG.isDebugEnabled();
        final boolean bTrace = LOG.isTraceEnabled();
        // One monitor lookup shared by the whole method, including the finally block.
        final TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();

        if (bTrace) {
            LOG.trace(stringTable[9] + (eMethodExecutionEnvironment == null ? stringTable[12] : eMethodExecutionEnvironment.toString()));
        }

        TransactionContext5 currentContext = agentContext.getCurrentTransaction();
        this.currentContext = currentContext;
        TransactionContext4 previousContext = agentContext.getCallerTraceEntry();

        // Unlike beforeExecute, an empty caller entry still counts as a frame here. With no frame
        // at all, only a thrown exception is handed to the error service, with a null label; the
        // environment must be non-null at this point.
        if (currentContext == null && previousContext == null) {
            // not inside a business transaction

            // get error information for possible error detection/reporting
            if (eMethodExecutionEnvironment.getThrownException() != null) {
                agentContext.getErrorService().record(ErrorRecorder.createErrorInfo(eMethodExecutionEnvironment.getThrownException(), null));
            }

            return;
        }

        ExitCallFrame frame = currentContext != null ? currentContext : previousContext;
        TransactionRecord record = frame.getRecord();

        // Only the monitor whose key the record matches reports it; the return comes before the
        // try, so a record owned by another monitor is left on the frame untouched.
        if (record == null || !record.matchesKey(this)) {
            // no transaction record for the call frame or it is for a different
            // monitor

            return;
        }

        // Skipped exit point types attach snapshot calls to the frame differently in the reporting
        // block below.
        boolean bSkipped = AgentFlags.isSkipped(getExitPointType());

        // Cleared only when deferred resolution fails, which stops the finally block from passing
        // the record to the thread's service.
        boolean bAddComponentName = true;
        try {
            // The duration must be computed before getDuration is read and before any reporter
            // sees the record.
            record.computeDuration();

            // Deferred-dispatch monitors resolve at exit instead of entry. On failure, calls
            // registered for the transaction are cleared, and the return still runs finally, which
            // discards the record without processing it.
            if (isDeferredDispatch()) {
                if (!resolveExitCall(record, eMethodExecutionEnvironment, frame)) {
                    if (currentContext != null) {
                        agentContext.getExitCallMonitor().clear(currentContext);
                    }

                    bAddComponentName = false;
                    return;
                }
                else {
                    if (isAlwaysPropagate()) {
                        startExitCallSnapshot(currentContext, record, eMethodExecutionEnvironment);
                    }
                }
            }

            // Read once and reused as the time taken for metrics, the snapshot call and the
            // threshold tests.
            final int iDuration = record.getDuration();

            ErrorRecord errorRecord = null;

            SnapshotExitCall snapshotExitCall = null;

            // The error record carries the record's label, unlike the unlabeled error recorded
            // outside a frame.
            if (hasThrownException(eMethodExecutionEnvironment)) {

                errorRecord = com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder.createErrorInfo(eMethodExecutionEnvironment.getThrownException(), record.getLabel());

            }

            // only exit calls with a resolved component of an unfinished context are captured
            if (record.getName2() != null && (currentContext != null ? !currentContext.isCompleted() : !previousContext.isFinished())) {
                // The snapshot call is built only for a record with a resolved name on a frame
                // that is not completed or finished; otherwise it stays null and the network
                // reporter receives null.
                snapshotExitCall = createSnapshotExitCall(currentContext, eMethodExecutionEnvironment, iDuration, errorRecord);
            }

            NetworkReporter networkReporter = agentContext.getNetworkReporter();
            // The network reporter sees every matched exit call, even when isEnabled is false.
            if (networkReporter.isEnabled()) {
                networkReporter.report(record, snapshotExitCall, currentContext);
            }

            // breaking out of this block skips the remaining reporting steps
            report: {
                // The labelled block lets break report skip the remaining snapshot steps and go
                // straight to the error state update.
                if (isEnabled()) {
                    if (bTrace) {
                        LOG.trace(stringTable[5] + currentContext + stringTable[7] + eMethodExecutionEnvironment + "");
                    }

                    // Metrics are reported before any snapshot handling, so they are sent even if
                    // a later snapshot step throws.
                    reportExitCallMetrics(currentContext, previousContext, eMethodExecutionEnvironment, iDuration, record);

                    if (currentContext != null) {
                        // Subclass hook, called only with a current transaction and after metrics
                        // have been sent.
                        onExitCallBegin(currentContext, eMethodExecutionEnvironment);
                    }
                    if (errorRecord != null) {
                        // The error service receives this exit call's error only while the monitor
                        // is enabled.
                        agentContext.getErrorService().record(errorRecord);
                    }

                    // Same test that decided whether snapshotExitCall was built, guarding the
                    // snapshot branches below.
                    if (record.getName2() != null && (currentContext != null ? !currentContext.isCompleted() : !previousContext.isFinished())) {

                        // Excluded records enter the snapshot only when slow enough: if
                        // callThresholdMs were 50, an excluded call of 80 ms qualifies and one of
                        // 30 ms does not.
                        if (currentContext != null && currentContext.hasSnapshot() && (!record.isExcluded() || iDuration >= SnapshotConfig.callThresholdMs)) {
                            // The condition is just bSkipped && isCallAdded(): when a skipped type
                            // has already added a call to the context, only the deferred queue is
                            // flushed.
                            if (!(bSkipped && currentContext.isCallAdded() ? true : false)) {
                                handleSnapshot(eMethodExecutionEnvironment, snapshotExitCall);

                                reportSnapshotExitCall(currentContext, eMethodExecutionEnvironment, snapshotExitCall, record);

                                if (bSkipped) {
                                    // Skipped types also keep the snapshot call on the frame,
                                    // which the isCallAdded checks test later.
                                    frame.addCall(snapshotExitCall);
                                }

                                frame.clear();

                                if (recordThreadId != 0) {
                                    currentContext.getDeferredQueue().flush();
                                }
                            }
                            else {
                                currentContext.getDeferredQueue().flush();
                            }

                            // With the diagnostics flag zero, the snapshot path ends reporting;
                            // otherwise control falls through to the skipped-type and threshold
                            // checks.
                            if (recordThreadId == 0) {
                                break report;
                            }
                        }

                        // Skipped types capture a call that threw or that took at least the
                        // exit-call monitor's slow threshold.
                        if (bSkipped && (eMethodExecutionEnvironment.getThrownException() != null || iDuration >= agentContext.getExitCallMonitor().getSlowThreshold())) {
                            // Only the first such call is added to the frame; later ones fall
                            // through to the flush below.
                            if (!frame.isCallAdded()) {
                                handleSnapshot(eMethodExecutionEnvironment, snapshotExitCall);

                                frame.addCall(snapshotExitCall);

                                frame.clear();
                                if (recordThreadId == 0) {
                                    break report;
                                }
                            }

                            // Without a current context that has a snapshot, nothing more is
                            // reported; otherwise the deferred queue is flushed.
                            if (currentContext == null || !currentContext.hasSnapshot()) {
                                break report;
                            }
                            currentContext.getDeferredQueue().flush();
                            if (recordThreadId == 0) {
                                break report;
                            }
                        }

                        // Non-skipped calls reach handleSnapshot when they threw, are JMS or
                        // CUSTOM_ASYNC, or took at least callThresholdMs; the call taken from the
                        // frame is passed, not snapshotExitCall, and the frame's error is set to
                        // errorRecord, which may be null.
                        if (!bSkipped && ((eMethodExecutionEnvironment.getThrownException() != null)
                                || getExitPointType() == TransactionExitPointType.JMS
                                || getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC
                                || iDuration >= SnapshotConfig.callThresholdMs)) {
                            handleSnapshot(eMethodExecutionEnvironment, frame.takeCall(true));
                            frame.setError(errorRecord);
                            frame.clear();
                        }
                    }
                }
            }
            // The error status is updated even when the block above was skipped or broken out of
            // early.
            if (TransactionMonitorService3.getTransactionMonitor().shouldRecordErrorState()) {
                frame.updateErrorStatus(eMethodExecutionEnvironment.getThrownException() != null, currentContext);
            }
        }
        catch (Throwable e) {
            // Failures are logged and swallowed, so the instrumented method's own outcome is not
            // changed by reporting.
            LOG.error(stringTable[10] + eMethodExecutionEnvironment + stringTable[8] + getExitPointType() + stringTable[6] + currentContext, e);
        } finally {
            // discard the record regardless - it is not useful anymore
            frame.setRecord(null);

            // The frame is logged only after its record has been cleared.
            if (bDebug) {
                LOG.debug(stringTable[11] + frame.toString());
            }

            // The EUM context is cleared on every exit that reaches the try, even when
            // currentContext is null.
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumDatabase.clearContext(currentContext);
            Service service = agentContext.getThreadContext().getService();
            // The record goes to the thread's service only if the monitor is enabled, the service
            // is active, the context is tracked and deferred resolution did not fail; this also
            // holds after a caught exception.
            boolean bReport = isEnabled() && service.isActive() && agentContext.isTrackingContext(currentContext) && bAddComponentName;

            if (bReport) {
                service.process(record);
            }
        }

    }

    /**
     * Called when an exit call of the current transaction completes. Does nothing by default.
     */
    protected void onExitCallBegin(TransactionContext5 context, MethodExecutionEnvironment eMethodExecutionEnvironment) {
        // no-op
    }

    /**
     * Returns an ID to identify a custom exit point, or {@link AbstractExitCallMonitor#UNSET_VALUE} if there is none.
     * 
     * @return the custom ID.
     */
    protected long getCustomExitPointId() {
        // Subclasses return a positive id to have it reported as the name of custom exit calls in
        // dispatchExitCall.
        return UNSET_VALUE;
    }

    /**
     * Whether a custom exit point id is set.
     */
    private boolean hasCustomExitPointId() {
        // Only the sentinel counts as absent: an id of 0 counts as present, yet dispatchExitCall
        // still reports it under exitPointName because only ids above zero replace the name.
        long lExitCallId = getCustomExitPointId();
        if (lExitCallId != UNSET_VALUE) {
            return true;
        }

        return false;
    }

    /**
     * Resolves the exit call information from this monitor's {@link ExitCall}.
     * 
     * @return true if the exit call information was resolved, false otherwise.
     */
    protected boolean resolveExitCall(TransactionRecord record, MethodExecutionEnvironment eMethodExecutionEnvironment, ExitCallFrame frame) {
        // Returns false at three points: no ExitCall, a disabled one, or one whose identity cannot
        // be built; only then is the record left without a name or info.
        ExitCall call = createExitCall(eMethodExecutionEnvironment, frame);
        if (call == null) {
            return false;
        }

        // A disabled ExitCall makes beforeExecute or afterExecute discard the record.
        if (!call.isEnabled()) {// Invalid exit call
            return false;
        }

        ExitCallIdentity exitCallIdentity = call.buildExitCall2();
        if (exitCallIdentity == null) {
            return false;
        }

        // try and find a name from the identity using the name resolvers
        String name = com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NameResolver.resolve(exitCallIdentity);
        // A resolved name is stored; with the diagnostics flag zero the method returns without
        // copying the exit call info.
        if (name != null) {
            record.setName(name);

            if (AgentFlags.diagnosticsMode == 0) {
                return true;
            }

        }

        // keep an exit call info that is already on the record and only set it if it was null
        if (record.getExitCallInfo() == null) {
            // Exit call info already on the record is kept; the identity's info is copied only
            // into an empty slot.
            record.setExitCallInfo(exitCallIdentity.getExitCallInfo());
        }

        // Uses the construction-time debug flag, so a level change after construction has no
        // effect here.
        if (debugEnabled) {
            LOG.debug(stringTable[29] + exitCallIdentity.getExitCallInfo());
        }

        return true;
    }

    /**
     * Reports the exit call metrics of the current context, or stores the exit call data on the record when there is
     * only a previous context.
     */
    protected void reportExitCallMetrics(TransactionContext5 currentContext, TransactionContext4 previousContext, MethodExecutionEnvironment eMethodExecutionEnvironment, int duration,
            TransactionRecord record) {
        // With only a caller entry, nothing is reported unless the record is non-null and the
        // entry is suppressed; the exit call data is then stored on the record as
        // TransactionDetails instead of being dispatched.
        if (currentContext == null && previousContext != null) {
            if (record == null || !previousContext.isSuppressed()) {
                return;
            }

            record.setDetails(buildExitCallData(eMethodExecutionEnvironment, duration, record.getName2(), record.getExitCallInfo()));

            // With the diagnostics flag non-zero the method goes on, but currentContext is null
            // here, so nothing more happens.
            if (AgentFlags.diagnosticsMode == 0) {
                return;
            }
        }

        if (currentContext != null) {
            // no time taken for deferred exit point types
            boolean hasTimeTenEnabled = TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isDeferred(getExitPointType()) ?  false : isTimeTakenEnabled();
            // Deferred types report no time taken. Because currentContext is the frame, its
            // getRecord() is the record afterExecute read, supplying the name, type, info and
            // tracing flags.
            dispatchExitCall(currentContext, 
                    currentContext.getBusinessTransaction(),
                    currentContext.getExitPoints(),
                    currentContext.getRecord().getName2(),
                    currentContext.getRecord().getExitPointType(),
                    currentContext.getRecord().getExitCallInfo(),
                    record, duration, hasThrownException(eMethodExecutionEnvironment),
                    hasCustomExitPointId(),
                    getCustomExitPointId(),
                    getExitPointName(),
                    hasTimeTenEnabled, currentContext.getRecord().isTracing(), 
                    currentContext.getRecord().isQualified());
        }
    }

    /**
     * Packs the same values dispatchExitCall receives so reportExitCall can replay them later;
     * time taken follows the same deferred rule.
     */
    private TransactionDetails buildExitCallData(MethodExecutionEnvironment eMethodExecutionEnvironment, int duration, String componentId, ExitCallInfo exitCallInfo) {
        TransactionDetails details = new TransactionDetails();

        details.exitPointType = getExitPointType();
        details.customId = getCustomExitPointId();
        details.hasCustomId = hasCustomExitPointId();
        details.componentId = componentId;
        details.exitPointName = getExitPointName();
        details.exitCallInfo = exitCallInfo;
        details.error = hasThrownException(eMethodExecutionEnvironment);
        details.duration = duration;
        // Deferred exit point types never report time taken; other types use isTimeTakenEnabled.
        details.timeTaken = TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isDeferred(getExitPointType()) ?  false : isTimeTakenEnabled();
        return details;
    }

    protected String getExitPointName() {
        // The config key is derived from the exit point type, passed as both arguments.
        return ConfigKeys.keyFor(getExitPointType(), getExitPointType());
    }

    /**
     * Replays aggregated snapshot calls: pending calls when there is no current transaction,
     * otherwise the frame's calls.
     */
    public static void reportPendingExitCalls(ExitCallFrame frame) {
        int recordThreadId = AgentFlags.diagnosticsMode;
        TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
        TransactionContext5 context = agentContext.getCurrentTransaction();

        // Each aggregated call is dispatched count times with the average duration: three calls
        // totalling 100 ms dispatch three times at 33 ms, as integer division drops the remainder.
        for (SnapshotExitCall call : context == null ? frame.getPendingCalls() : frame.getCalls()) {
	        int duration = call.getTimeTakenInMillis() / call.getCount();
	        for (int i = 0; i < call.getCount(); i++) {
	            if (context == null) {
	                // With no transaction the business transaction is null, so only the
	                // agent-level path of dispatchExitCall runs; time taken is enabled while
	                // tracing and qualified are false.
	                dispatchExitCall(
	            		context, 
	            		null,
	            		null,
	                    call.getToComponentId(),
	                    call.getType(),
	                    null,
	                    null,
	                    duration,
	                    call.getErrorCount() > 0,
	                    call.getCustomExitPointId() != -1,
	                    call.getCustomExitPointId(),
	                    call.getExitPointName(),
	                    true,
	                    false, false);

                    // With the diagnostics flag zero the iteration ends here, after the
                    // agent-level dispatch.
                    if (recordThreadId == 0)
	                {
	                    continue;
	                }
	            }

	            // With a transaction, each replay goes to its business transaction and exit
	            // points, with no exit call info and no record.
	            dispatchExitCall(
	        		context, 
	        		context.getBusinessTransaction(),
	        		context.getExitPoints(),
	                call.getToComponentId(),
	                call.getType(),
	                null,
	                null,
	                duration,
	                call.getErrorCount() > 0,
	                call.getCustomExitPointId() != -1,
	                call.getCustomExitPointId(),
	                call.getExitPointName(),
	                true,
	                false, false);
	            // A non-zero diagnostics flag stops the inner loop after one dispatch, and the
	            // check below returns after the first aggregated call.
	            if (recordThreadId != 0) {
	                break;
	            }
            }// for
            if (recordThreadId != 0)
            {
                return;
            }
        }

    }

    public static void reportExitCall(TransactionContext5 businessTransaction, TransactionDetails exitCallData) {
        // A null context gives a null business transaction and exit points, so only the
        // agent-level reporting at the end of dispatchExitCall runs.
        dispatchExitCall(
    		businessTransaction, 
    		businessTransaction != null ? businessTransaction.getBusinessTransaction() : null,
    		businessTransaction  != null ? businessTransaction.getExitPoints() : null,
            exitCallData.componentId,
            exitCallData.exitPointType,
            exitCallData.exitCallInfo,
            null,
            exitCallData.duration,
            exitCallData.error,
            exitCallData.hasCustomId,
            exitCallData.customId,
            exitCallData.exitPointName,
            exitCallData.timeTaken,
            false, false);
    }

    /**
     * Reports an exit call to the business transaction and to the agent level reporters. Failures are logged and not
     * propagated.
     */
    public static void dispatchExitCall(
    		TransactionContext5 context,
    		BusinessTransaction2 businessTransaction,
    		List<ExitPointDescriptor> exitPoints,
            String componentId,
            TransactionExitPointType type,
            ExitCallInfo exitCallInfo,
            TransactionRecord record,
            int timeTaken,
            boolean error,
            boolean hasCustomId,
            long customId,
            String exitPointName,
            boolean timeTakenEnabled,
            boolean tracing,
            boolean qualified) {
        // Read once so every branch within one dispatch sees the same diagnostics flag.
        int bs = AgentFlags.diagnosticsMode;

        // catch any exceptions here so that they are not propagated up the call stack
        try {
            // With a business transaction, the labelled block reports to that transaction's
            // exit-call reporter as well as to the agent-level reporters.
            if (businessTransaction != null) {
                // breaking out of this block skips the remaining business transaction reports
                dispatch: {
                    if (componentId != null) {
                        // Custom types with a custom id report a name that is the id when it is
                        // above zero (42 gives "42") or else exitPointName; the agent reporter
                        // always receives exitPointName, and with the flag zero the generic report
                        // below is skipped.
                        if ((type == TransactionExitPointType.CUSTOM || type == TransactionExitPointType.CUSTOM_ASYNC) && hasCustomId) {
                            // only use the exitPointName for custom if the customId is not > 0
                            String name = customId > 0 ? customId + "" : exitPointName;
                            businessTransaction.getExitCallReporter().reportCustomExitCall(context, componentId, type, exitPoints, name,
                                                               timeTakenEnabled, timeTaken, error, tracing, record, qualified);
                            TransactionMonitorService3.getTransactionMonitor().getExitReporter().reportCustomExitCall(context, componentId, type, exitPoints, exitPointName, timeTakenEnabled, timeTaken, error, tracing, record, qualified);
                            if (bs == 0) {
                                break dispatch;
                            }
                        }
                        // Resolved calls go to both reporters, and qualified ones also go to the
                        // EUM reporter.
                        businessTransaction.getExitCallReporter().reportExitCall(context, componentId, type, exitPointName, exitPoints,
                                timeTakenEnabled, timeTaken, error, tracing, record, qualified);
                        TransactionMonitorService3.getTransactionMonitor().getExitReporter().reportExitCall(context, componentId, type, exitPointName, exitPoints, timeTakenEnabled,
                                timeTaken, error, tracing, record, qualified);
                        if (qualified) {
                            TransactionMonitorService3.getTransactionMonitor().getEumReporter().recordQualifiedExitCall(componentId, type, exitPointName,
                                                                                                timeTakenEnabled, timeTaken, error, tracing);
                        }

                        // The metrics reporter counts a call only when the context's own record
                        // has a resolved name; a null context counts as none.
                        if (!hasComponentId(context)) {
                            break dispatch;
                        }
                        TransactionMonitorService3.getTransactionMonitor().getMetricsReporter()
                                                        .addExitCallMetric(type, exitPointName, timeTaken, error);
                        if (bs == 0) {
                            break dispatch;
                        }
                    } // componentId != null

                    // With the flag zero, every componentId branch above breaks out, so unresolved
                    // reporting runs only for calls with no component id.
                    if (exitCallInfo != null) {
                        if ((type == TransactionExitPointType.CUSTOM || type == TransactionExitPointType.CUSTOM_ASYNC) && hasCustomId) {
                            // only use the exitPointName for custom if the customId is not > 0
                            String name = customId > 0 ? customId + "": exitPointName;
                            businessTransaction.getExitCallReporter().reportCustomUnresolvedExitCall(context, exitCallInfo, type, exitPoints, name,
                                                                   timeTakenEnabled, timeTaken, error, tracing, record, qualified);
                            // With the flag non-zero, a custom unresolved call is reported again
                            // through the generic unresolved path.
                            if (bs != 0)
                                businessTransaction.getExitCallReporter().reportUnresolvedExitCall(context, exitCallInfo, type, exitPointName, exitPoints,
                                                                          timeTakenEnabled, timeTaken, error, tracing, record, qualified);
                        }
                        else
                        {
                            businessTransaction.getExitCallReporter().reportUnresolvedExitCall(context, exitCallInfo, type, exitPointName, exitPoints,
                                    timeTakenEnabled, timeTaken, error, tracing, record, qualified);
                        }
                    }
                }

                // After the block, the method returns unless debug is enabled and the type is not
                // skipped, and with the flag zero it returns after logging, so the no-transaction
                // path below is not reached.
                if (!LOG.isDebugEnabled() || AgentFlags.isSkipped(type)) {
                    return;
                }
                LOG.debug(stringTable[25] + businessTransaction + stringTable[26] + timeTakenEnabled);
                if (bs == 0) {
                    return;
                }
            }// if bt != null

            // reporting of exit calls without a business transaction
            if (customId == -1) {
                TransactionMonitorService3.getTransactionMonitor().getExitReporter().reportExitCall(context, componentId, type, exitPointName, exitPoints, timeTakenEnabled,
                		timeTaken, error, tracing, record, qualified);
                if (bs == 0) {
                    return;
                }
            }

        	// only use the exitPointName for custom if the customId is not > 0
            String name = customId > 0 ? customId + "": exitPointName;

            TransactionMonitorService3.getTransactionMonitor().getExitReporter().reportCustomExitCall(context, componentId, type, exitPoints, name, timeTakenEnabled,
            		timeTaken, error, tracing, record, qualified);
        }
        catch (Throwable t) {
            // Any failure is logged as a warning with the business transaction name, or an empty
            // name, and the exit point type, and is never rethrown.
            LOG.warn(stringTable[28] + (businessTransaction != null ? businessTransaction.getName() : "")
                    + stringTable[27] + type, t);
        }
    }

    private static boolean hasComponentId(TransactionContext5 context5) {
        // Null-safe at each step: a missing context, record or name all yield false.
        return context5 != null
                && context5.getRecord() != null
                && context5.getRecord().getName2() != null;
    }

    private void logExitCall(String msg) {
        // Non-skipped types log at debug, and with the flag zero that is all; skipped types, or
        // all types when the flag is non-zero, also log at trace if trace was enabled at
        // construction.
        if (!AgentFlags.isSkipped(getExitPointType())) {
            LOG.debug(msg);
            if (AgentFlags.diagnosticsMode == 0) {
                return;
            }
        }

        if (traceEnabled) {
            LOG.trace(msg);
        }
    }

    protected void startExitCallSnapshot(TransactionContext5 currentContext, TransactionRecord record, MethodExecutionEnvironment eMethodExecutionEnvironment) {
        TransactionContext3 transactionContext3 = TransactionMonitorService3.getTransactionMonitor().getThreadContext();

        // Nothing starts when the policy suppresses this record or the thread context is
        // suppressed.
        if (!TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isRecordSuppressed(getExitPointType(), record)
                && !transactionContext3.isSuppressed()) {
            if (record.getName2() != null) {
                // isError doubles as the started marker: it is set right after injectCorrelation,
                // so a second call for the same record returns here.
                if (record.isError()) {
                    // already started for this record
                    return;
                }

                injectCorrelation(eMethodExecutionEnvironment, currentContext);

                record.setError(true);

                // With the flag non-zero, a resolved record falls into the block below, but
                // isError is already true, so nothing runs twice.
                if (AgentFlags.diagnosticsMode == 0) {
                    return;
                }
            }

            // component not resolved - mark the record sampled before starting
            if (!record.isError()) {
                // An unresolved record is marked sampled before correlation is injected, then
                // marked started.
                record.setSampled(true);
                injectCorrelation(eMethodExecutionEnvironment, currentContext);
                record.setError(true);
            }
        }
    }

    /**
     * Records the exit call to the snapshot of the current transaction context.
     */
    protected void reportSnapshotExitCall(TransactionContext5 currentContext,
                                          MethodExecutionEnvironment eMethodExecutionEnvironment, SnapshotExitCall snapshotExitCall,
                                          TransactionRecord record) {
        // Recording goes to the exit-call monitor's snapshot store under this monitor's exit point
        // type.
        TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().recordSnapshotCall(currentContext, snapshotExitCall,
                getExitPointType(), record);

        if (debugEnabled) {
            logExitCall(stringTable[2] + eMethodExecutionEnvironment + stringTable[1] + snapshotExitCall.getTimeTakenInMillis() + stringTable[0]
                    + getExitPointType());
        }
    }

    /**
     * Builds the {@link SnapshotExitCall} for the current exit call.
     * 
     * @return A fully populated {@link SnapshotExitCall}
     */
    protected SnapshotExitCall createSnapshotExitCall(TransactionContext5 currentContext,
                                                      MethodExecutionEnvironment eMethodExecutionEnvironment, int timeTaken, ErrorRecord errorRecord) {
        // The record comes from the transaction monitor's current record, not from the frame
        // passed to afterExecute.
        TransactionRecord record = TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
        TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();

        SnapshotExitCall call = new SnapshotExitCall();

        // A failed call counts as exactly one error, with details from getErrorDetails, which
        // subclasses may override.
        if (errorRecord != null) {
            call.setErrorCount(1);
            call.setErrorDetails(getErrorDetails(errorRecord));
        }

        StringBuilder sb = new StringBuilder();
        // The calling method is the class name, then an appended literal, then the method name.
        sb.append(eMethodExecutionEnvironment.safeGetClassName());

        sb.append("");

        sb.append(eMethodExecutionEnvironment.getMethodName());        
        call.setCallingMethod(sb.toString());

        sb = new StringBuilder();
    
        // The counter is the context's sequence id, an appended literal and the record's sequence;
        // without a sequence id, or with the diagnostics flag non-zero, it is the bare sequence,
        // so 4 becomes "4".
        int count = record.getSequence();
        String context = currentContext != null ? currentContext.getSequenceId() : null;
        if (context != null) {
          sb.append(context);
          sb.append("");
          sb.append(count);
          call.setSnapshotSequenceCounter(sb.toString());
          if (AgentFlags.diagnosticsMode != 0)
            call.setSnapshotSequenceCounter(String.valueOf(count));
          
        }
        else {
            call.setSnapshotSequenceCounter(String.valueOf(count));
        }

        // only when time taken is enabled
        if (isTimeTakenEnabled()) {
            call.setTimeTakenInMillis(timeTaken);
        }

        // The target component shown in the snapshot is the record's display name.
        call.setToComponentId(record.getDisplayName());

        call.setType(getExitPointType());

        call.setExitPointName(getExitPointName());

        return call;
    }

    public int getPriority() {
        // Fixed priority returned for every subclass that does not override it.
        return 3000;
    }

    /**
     * Whether exit calls of this monitor are reported.
     */
    protected abstract boolean isEnabled();

    /**
     * Whether the exit call is resolved when the method is entered.
     */
    protected abstract boolean isDetailedEnabled();

    /**
     * Whether an exit call snapshot may be started for this call; true by default.
     */
    protected boolean shouldPropagate() {
        // Subclasses return false to stop beforeExecute from starting an exit call snapshot for
        // entry points.
        return true;
    }

    protected boolean hasThrownException(MethodExecutionEnvironment eMethodExecutionEnvironment) {
        return eMethodExecutionEnvironment.getThrownException() != null;
    }

    protected String getErrorDetails(ErrorRecord errorRecord) {
        return errorRecord.getDetails();
    }

    /**
     * By default returns false. Subclasses can change this behaviour.
     */
    protected boolean isAlwaysPropagate() {
        // When true, a deferred-dispatch monitor starts the snapshot in afterExecute after
        // resolving successfully.
        return false;
    }

    /**
     * Creates the record that is kept on the call frame for this exit call.
     * 
     * @return a valid transaction record.
     */
    protected TransactionRecord createExitCallState(MethodExecutionEnvironment eMethodExecutionEnvironment) {
        // The record is built with this monitor, which afterExecute later checks through
        // matchesKey(this).
        return new TransactionRecord(this);
    }

    protected boolean shouldSkipExitCall(TransactionContext5 currentContext) {
        // Suppressed types are always skipped; deferred types are skipped outside a snapshot, and
        // also inside one when propagation is forced for the type.
        if (TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isSuppressed(getExitPointType())) {
            return true;
        }
        if (TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isDeferred(getExitPointType())) {
            // deferred exit point types are only kept inside a snapshot
            if (currentContext == null || !currentContext.hasSnapshot()) {
                if (traceEnabled) {
                    LOG.trace(stringTable[24] + getExitPointType() + "");
                }

                return true;
            }
            else if (TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isPropagationForced(getExitPointType())) {

                return true;
            }
        }
        return false;
    }

    protected abstract boolean isEntryPoint();

    /**
     * By default the return value of {@link #isEnabled()}.
     */
    protected boolean isTimeTakenEnabled() {
        // Time taken follows enablement unless a subclass overrides it.
        return isEnabled();
    }

    protected boolean isDeferredDispatch() {
        // By default resolution happens in beforeExecute and afterExecute does not resolve again.
        return false;
    }

    protected abstract ExitCall createExitCall(MethodExecutionEnvironment eMethodExecutionEnvironment, ExitCallFrame frame);

    protected abstract void injectCorrelation(MethodExecutionEnvironment eMethodExecutionEnvironment, TransactionContext5 currentContext);

    protected abstract void handleSnapshot(MethodExecutionEnvironment eMethodExecutionEnvironment, SnapshotExitCall call);

    protected abstract TransactionExitPointType getExitPointType();

    private void cleanUpExitCalls() {
        try {
            boolean doFlush = false;

            // The thread context is reset without a flag only when the property named by
            // stringTable[4] is enabled and the type is not deferred.
            if (TransactionMonitorService3.getTransactionMonitor().getPropertyStore().isEnabled(stringTable[4])
                    && !TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isDeferred(getExitPointType())) {
                doFlush = true;
            }

            if (doFlush) {
               TransactionMonitorService3.getTransactionMonitor().getThreadContext().reset(false);

            }
        }
        catch (Throwable t) {
            // Cleanup failures are logged at debug only, so beforeExecute still returns normally.
            LOG.debug(stringTable[3], t);
        }
    }

    /**
     * Built once at class initialization by passing each literal through stringToCharArray and
     * charArrayToString; log calls pick messages by index.
     */
    private static final String[] stringTable = { charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray(""))};

    static {
        // The logger name is produced by the same two helpers as the messages.
        LOG = Logger.getLogger(charArrayToString(stringToCharArray("")));
    }


private static char[] stringToCharArray(String s) {
    // Only a one-character input is changed, XORed with 0xD; longer strings return their
    // characters unchanged.
    final char[] chars = s.toCharArray();
    if (chars.length == 1) {
        chars[0] = (char) (chars[0] ^ 0xD);
    }
    return chars;
}

private static String charArrayToString(char[] chars) {
    // Each character is XORed in place with a key that repeats every five positions, chosen by i %
    // 5, so index 7 uses the same key character as index 2; the array passed in is modified.
    for (int i = 0, length = chars.length; i < length; i++)
    {
        chars[i] = (char) (chars[i] ^ 
                (i % 5 == 0 ? 'e' :
                (i % 5 == 1 ? 'b' :
                (i % 5 == 2 ? '\u0016' :
                (i % 5 == 3 ? '8' : '\r')))));
    }
    // Interned, so equal results share one String instance.
    return new String(chars).intern();
}

    // the exit calls of a transaction are kept by the transaction monitor
    public void register(TransactionContext5 transaction, TransactionExitPointType type, TransactionRecord record) {
        // These ExitCallMonitor methods all delegate to the transaction monitor's exit-call
        // monitor and keep no state of their own.
        TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().register(transaction, type, record);
    }

    public void recordSnapshotCall(TransactionContext5 transaction, SnapshotExitCall call, TransactionExitPointType type,
                                   TransactionRecord record) {
        TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().recordSnapshotCall(transaction, call, type, record);
    }

    public void clear(TransactionContext5 transaction) {
        TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().clear(transaction);
    }

    public void release(ExitCallContext2 context) {
        TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().release(context);
    }

    public int getSlowThreshold() {
        // Read on every call; afterExecute compares skipped-type durations against this value.
        return TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().getSlowThreshold();
    }
}
