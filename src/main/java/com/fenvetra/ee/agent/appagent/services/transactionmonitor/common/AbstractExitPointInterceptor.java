/*
 * Wraps an instrumented method as an exit call. onMethodBeginTracked finds the thread's entry or
 * exit frame, attaches a new TransactionRecord when the frame has none, and may resolve its
 * backend. onMethodEndTracked finishes that record once the matching invocation ends. The record
 * lives on the ExitCallFrame, not in interceptor fields, and is the state the two callbacks share.
 * At end the duration is computed, metrics and errors are reported, a SnapshotExitCall may be
 * built, and the record is registered with the thread context's service. Subclasses supply
 * creation, backend resolution, state capture and the exit point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.Service;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumDatabase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkReporter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.JdbcObjectUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.Formatter;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractExitPointInterceptor extends AbstractBciInterceptor
{
    /**
     * The logger name, like every fragment in encodedStrings, is produced by decode(encode(...))
     * once at class initialization, so the text is fixed after that.
     */
    private static final Logger logger = Logger.getLogger(decode(encode("")));

    /**
     * Sentinel from getCustomExitPointId meaning no custom id. hasCustomExitPointId compares
     * against it, so any other value, zero included, counts as an id.
     */
    protected static final long NO_VALUE = -1L;

    /**
     * Fragments looked up by index. Most build log messages. Entries 2 to 7 become snapshot
     * property keys in addExitCallProperties, 27 and 28 frame the IllegalStateException text, and
     * 29 is the configuration key read by cleanupTransactionState. Reordering entries silently
     * changes those lookups.
     */
    private static final String[] encodedStrings = {
            decode(encode("")),//  0
            decode(encode("")),//  1
            decode(encode("")),//  2
            decode(encode("")),//  3
            decode(encode("")),//  4
            decode(encode("")),//  5
            decode(encode("")),//  6
            decode(encode("")),//  7
            decode(encode("")),//  8
            decode(encode("")),//  9
            decode(encode("")),// 10
            decode(encode("")),// 11
            decode(encode("")),// 12
            decode(encode("")),// 13
            decode(encode("")),// 14
            decode(encode("")),// 15
            decode(encode("")),// 16
            decode(encode("")),// 17
            decode(encode("")),// 18
            decode(encode("")),// 19
            decode(encode("")),// 20
            decode(encode("")),// 21
            decode(encode("")),// 22
            decode(encode("")),// 23
            decode(encode("")),// 24
            decode(encode("")),// 25
            decode(encode("")),// 26
            decode(encode("")),// 27
            decode(encode("")),// 28
            decode(encode("")),// 29
            decode(encode("")),// 30
            decode(encode("")),// 31
            decode(encode("")),// 32
            decode(encode("")),// 33
            decode(encode("")),// 34
            decode(encode("")),// 35
            decode(encode("")),// 36
            decode(encode("")),// 37
            decode(encode("")),// 38
            decode(encode("")),// 39
            decode(encode("")),// 40
            decode(encode("")),// 41
            decode(encode("")),// 42
            decode(encode("")),// 43
            decode(encode("")),// 44
            decode(encode("")),// 45
            decode(encode("")),// 46
            decode(encode("")),// 47
            decode(encode(""))// 48
    };

    /**
     * Flag indicating whether the intercepted method parameters are provided to
     * the onMethodBegin() callback.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    /**
     * Returning true makes the engine call onMethodEndTracked, which detaches the finished record
     * from its frame, reports it and registers it.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    /**
     * Flag indicating whether the intercepted method return value (if any) is
     * provided to the onMethodEnd() callback.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        // The return value reaches onMethodEndTracked as resultOrTarget, which is passed on to the
        // capture hooks and to the backend handler.
        return true;
    }

    /**
     * Returns a record only when this invocation created and kept it. It returns null when nothing
     * is tracked, when the exit type is skipped, when the record is dropped, or when an existing
     * record on the frame is reused. A Throwable inside the main block is logged, and whatever
     * record was already created is still returned.
     */
    @Override
    public Object onMethodBeginTracked(Object origObj, String methodClass, String methodName, Object[] params, int occurrenceDepth)
    {
        // DEBUG.isGreaterOrEqual(level) is true when the effective level is DEBUG or finer, such
        // as TRACE or ALL. Computing both flags once keeps the many checks below cheap.
        Level logLevel = logger.getEffectiveLevel();
        boolean isDebug = Level.DEBUG.isGreaterOrEqual(logLevel);
        boolean isTrace = Level.TRACE.isGreaterOrEqual(logLevel);

        if (isTrace) {
            logger.trace(encodedStrings[46] +
                    (origObj != null ? origObj.toString() : encodedStrings[25])
                    + encodedStrings[22] +
                    methodClass + encodedStrings[13] +
                    methodName + encodedStrings[18] + Integer.toString(occurrenceDepth));
        }

        TransactionMonitor service = TransactionMonitorService3.getTransactionMonitor();

        // See if we were even tracking an incoming transaction
        TransactionContext3 tc = service.getThreadContext();
        TransactionContext5 activeEntry = tc.getTransaction();
        ExitCallContext activeExit = tc.getExitCall();

        // Exit if there is no call in progress, i.e. this call will not be recorded and tracked anyway
        if (activeEntry == null && (activeExit == null || activeExit.isCompleted()))
        {
             // No entry transaction and no live exit call means the call cannot be recorded.
             // Subclasses still get to capture entry state with a null transaction, and thread
             // state may be reset before null is returned.
             if (shouldCaptureEntry(occurrenceDepth) && service.isEnabled())
             {
                 captureEntryState(origObj, methodClass, methodName, params, null, null, null, occurrenceDepth);
             }
             // The reset only happens when a configuration flag enables it and the exit type is
             // not deferred; see cleanupTransactionState.
             cleanupTransactionState();
             if (isDebug)
             {
                 logger.debug(encodedStrings[24] + methodClass + encodedStrings[16] + methodName);
             }
             return null;
        }

        // Do not create a new exit call if the exit point is disabled or smart-excluded
        if (shouldSkipExitCall(activeEntry))
        {
            if (isDebug)
            {
                logger.debug(encodedStrings[41]);
            }
            // Returning here leaves any record already on the frame untouched, so an enclosing
            // call's record is unaffected.
            return null;
        }

        // Only a record created by this call is returned
        TransactionRecord exitCallRecord = null;

        // A Throwable from a hook, a monitor or a reporter is logged below instead of being thrown
        // into the instrumented application method.
        try
        {
            // Set when a new record is created for this call
            boolean entryAndExitCall = false;

            // The entry transaction's frame wins when both exist; the exit context frame is only
            // used when no entry transaction is active.
            ExitCallFrame e = (activeEntry != null) ? activeEntry : activeExit;
            // A record already on the frame is reused. This invocation neither creates nor returns
            // it, and only the call that created a record registers it with the monitor and
            // network reporter.
            TransactionRecord currentRecord = e.getRecord();
            if (currentRecord == null)
            {
            	// Create a new record with default values for the fields
            	currentRecord = createExitCallState(tc, this, origObj, methodClass, methodName, params, occurrenceDepth);
            	if (isTrace)
                {
                    logger.trace(encodedStrings[44] + activeEntry
                            + encodedStrings[0]
                            + MethodExecutionEnvironment.toString(origObj, methodClass, methodName, params, null,
                                    null) + encodedStrings[48] + currentRecord);
                }

            	// createExitCallState may decline by returning null. The frame is then left
            	// without a record, so the matching end call finds nothing and returns early.
            	if(currentRecord == null) {
					if (isDebug) {
						logger.debug(encodedStrings[42]);
					}
            		return null;
            	}

            	// Attach the record to the current frame
            	e.setRecord(currentRecord);
                entryAndExitCall = true;
                exitCallRecord = currentRecord;
            }
            else
            {
                if (isTrace)
                {
                    logger.trace(encodedStrings[39] + activeEntry
                            + encodedStrings[0]
                            + MethodExecutionEnvironment.toString(origObj, methodClass, methodName, params, null, null)
                            + "");
                }
            }

            // various checks, and whether a stub record is needed
            if (requiresExitCallTracking(currentRecord))
            {
                if (isDebug)
                {
                    logger.debug(encodedStrings[43] + currentRecord.getName2());
                }

                // Both being null means neither a name nor backend info has been set on the record
                // yet, so backend resolution is attempted through shouldSkipExitCallRecord.
                boolean isStubRecord = currentRecord.getName2() == null;
                boolean isXCallRecord = currentRecord.getExitCallInfo() == null;

                if (isStubRecord && isXCallRecord)
                {
                    // shouldSkipExitCallRecord has side effects: it runs the subclass handler, may
                    // mark the record sampled or rename it to an overflow backend, and registers
                    // it in ExitCallRegistry. A false result (no handler, an unregistered overflow
                    // backend, or a record without data) drops the record from the frame.
                    if (!shouldSkipExitCallRecord(currentRecord, origObj, methodClass, methodName, params, null,
                            null, activeEntry))
                    {
                        // Entry state is captured before the record is detached, because
                        // afterwards onMethodEndTracked finds no record and returns before any
                        // capture.
                        if (shouldCaptureEntry(occurrenceDepth))
                        {
                            captureEntryStateFor(activeEntry, currentRecord, origObj, methodClass, methodName,
                                    params, null, null, occurrenceDepth);
                        }

                        // Nothing is tracked for this call
                        e.setRecord(null);

                        if (isDebug)
                        {
                            logger.debug(encodedStrings[37]);
                        }

                        return null;
                    }
                }
            }

            // A new call has begun
            if (entryAndExitCall)
            {
                // The frame's sequence is copied onto the record; createSnapshotExitCall later
                // turns it into the snapshot sequence counter.
                currentRecord.setSequence(e.getSequence());

                // Register the exit call with the exit call monitor
                if (activeEntry != null && activeEntry.hasSnapshot() && !currentRecord.isExcluded() && !activeEntry.isNested())
                {
                    // Registration needs a non-nested entry that takes a snapshot and a record
                    // that is not excluded. finishExitCall and the deferred path in
                    // onMethodEndTracked later clear the entry from the monitor.
                    service.getExitCallMonitor().register(activeEntry, getExitPointType(), currentRecord);
                }

                NetworkReporter nr = service.getNetworkReporter();
                // Network reporting at begin needs an entry transaction; a call tracked only on an
                // exit context is not reported here.
                if (nr.isEnabled() && activeEntry != null)
                {
                    nr.reportExit(activeEntry);
                }
            }

            // This runs for both new and reused records. captureEntryStateFor limits capture to
            // once per record, so repeated begins on a reused record do not capture again.
            if (shouldCaptureEntry(occurrenceDepth))
            {
                captureEntryStateFor(activeEntry, currentRecord, origObj, methodClass, methodName, params, null,
                        null, occurrenceDepth);
            }

            if (isDebug)
            {
                logger.debug(encodedStrings[40] + currentRecord);
            }
        }
        catch (Throwable t)
        {
            // exitCallRecord may already be created and attached to the frame when this fires, and
            // it is still returned below.
            logger.error(encodedStrings[45] +
                        MethodExecutionEnvironment.toString(origObj, methodClass, methodName, params, null, null) +
                        encodedStrings[12] + getExitPointType() + encodedStrings[47] + activeEntry, t);
        }

        if (isTrace)
        {
            logger.trace(encodedStrings[38] + exitCallRecord);
        }

        return exitCallRecord;
    }

    /**
     * Called to create the record for a new exit call.
     */
    protected abstract TransactionRecord createExitCallState(TransactionContext3 tc, AbstractExitPointInterceptor absExitPoint, Object origObj, String methodClass, String methodName,
            Object[] params, int globalCallNumber);

    /**
     * Capture exit call state for specific exit call, at most once per record.
     */
    private void captureEntryStateFor(TransactionContext5 tce, TransactionRecord exitCallRecord, Object origObj,
            String methodClass, String methodName, Object[] params, Throwable throwable, Object resultOrTarget,
            int occurrenceDepth)
    {
        // Suppression is checked first. A policy that suppresses this record for the exit type, or
        // a thread whose call graph is suppressed, skips capture without touching the record's
        // flags.
        final TransactionContext3 tc = TransactionMonitorService3.getTransactionMonitor().getThreadContext();

        if (TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isRecordSuppressed(getExitPointType(), exitCallRecord) || tc.isCallGraphSuppressed())
        {
            return;
        }

        // The record's error flag serves here as the captured-once marker, not as the call's
        // outcome. For a named record the first call captures and sets it, and later calls return
        // at the check just below.
        if (exitCallRecord.getName2() != null)
        {
            // The call is captured only once
            if (exitCallRecord.isError())
            {
                return;
            }

            captureEntryState(origObj, methodClass, methodName, params, throwable, resultOrTarget, tce,
                    occurrenceDepth);

            exitCallRecord.setError(true);
            // With AgentFlags.controlFlag set, execution falls through, but the flag was just set,
            // so the second block is skipped and no second capture happens either way.
            if (!AgentFlags.controlFlag)
            {
                return;
            }
        }

        if (!exitCallRecord.isError())
        {
            // An unnamed record is also marked sampled before its single capture. For example, a
            // record with no name and a clear flag becomes sampled, is captured, and is then
            // flagged.
            exitCallRecord.setSampled(true);
            captureEntryState(origObj, methodClass, methodName, params, throwable, resultOrTarget, tce,
                    occurrenceDepth);

            exitCallRecord.setError(true);
        }
    }

    /**
     * Finishes the record found on the current frame. The main work runs only when
     * exitCallRecord.isEqualTo(methodInvoked); otherwise the record stays on the frame for a later
     * end call. Capture hooks receive resultOrTarget in the invoked-object position and
     * gatewayContext in the result-or-target position.
     */
    @Override
    public void onMethodEndTracked(Object methodInvoked, Object resultOrTarget, String methodClass,
            String methodName, Object[] params, Throwable throwable, Object gatewayContext, int occurrenceDepth)
    {
        final Level logLevel = logger.getEffectiveLevel();
        final boolean isDebug = Level.DEBUG.isGreaterOrEqual(logLevel);
        final boolean isTrace = Level.TRACE.isGreaterOrEqual(logLevel);

        TransactionMonitor tms = TransactionMonitorService3.getTransactionMonitor();

        if (isTrace)
        {
            logger.trace(encodedStrings[15] +
                        (resultOrTarget != null ? resultOrTarget.toString() : encodedStrings[25]) +
                        encodedStrings[17] + (methodInvoked != null ? methodInvoked.toString() : encodedStrings[25]) +
                        encodedStrings[22] + methodClass + encodedStrings[13] + methodName + encodedStrings[18] + Integer.toString(occurrenceDepth));
        }

        // Frames are read from the monitor here, and unlike at method begin, a completed exit
        // context still counts as present.
        final TransactionContext5 activeEntry = tms.getCurrentTransaction();
        final ExitCallContext activeExit = tms.getExitCallContext();

        // Not in a transaction, exit...
        if (activeEntry == null && activeExit == null)
        {
        	// Outside any transaction, subclasses may still capture state, and a thrown exception
        	// still goes to the error service with no label.
        	if (shouldCaptureExit(occurrenceDepth) && tms.isEnabled())
        	{
        		captureEntryState(resultOrTarget, methodClass, methodName, params, throwable, gatewayContext, null, occurrenceDepth);
            }

        	if(throwable != null){
        		ErrorRecord errorRecord = ErrorRecorder.createErrorInfo(throwable, null);
        		tms.getErrorService().record(errorRecord);
        	}

            if (isDebug)
            {
                logger.debug(encodedStrings[24] + methodClass + encodedStrings[16] + methodName);
            }

            return;
        }

        // Get exit call record and then remove the state for the record
        ExitCallFrame e = (activeEntry != null) ? activeEntry : activeExit;

        // This is the record attached to the frame at method begin, if one was kept there.
        TransactionRecord exitCallRecord = e.getRecord();

        if (isDebug)
        {
            logger.debug(encodedStrings[26] +
                        (exitCallRecord != null ? exitCallRecord.toString() : encodedStrings[25]));
        }

        // No record means begin did not create or keep one for this frame, so nothing is reported
        // or registered.
        if (exitCallRecord == null)
        {
            if (isDebug)
            {
                logger.debug(encodedStrings[14]);
            }

            return;
        }

        // Exit types for which AgentFlags.isSkipped is true take the async branches in
        // finishExitCall, where the snapshot call is added to the frame.
        boolean isCalledAsync = AgentFlags.isSkipped(getExitPointType());
        // Cleared when the call is skipped so the record is not registered with the gateway service
        boolean registerRecord = true;

        // The finally block runs on every path below, including the deferred early return, so a
        // record matching methodInvoked is always detached from its frame.
        try
        {
            // Skip deferred exit calls that have no backend
            if (isDeferred(exitCallRecord) && exitCallRecord.getName2() == null && exitCallRecord.getExitCallInfo() == null
                    && !shouldSkipExitCallRecord(exitCallRecord, resultOrTarget, methodClass, methodName, params, throwable,
                            gatewayContext, e))
            {
                // Reached for a deferred record still without a name or backend info after
                // shouldSkipExitCallRecord returned false. State is captured, the entry is cleared
                // from the exit call monitor, and no metrics or snapshot are produced.
                if (shouldCaptureExit(occurrenceDepth))
                {
                    captureEntryStateFor(activeEntry, exitCallRecord, resultOrTarget, methodClass, methodName, params,
                            throwable, gatewayContext, occurrenceDepth);
                }
                if (activeEntry != null)
                {
                    tms.getExitCallMonitor().clear(activeEntry);
                }
                if (isDebug)
                {
                    logger.debug(encodedStrings[21]);
                }
                registerRecord = false;
                return;
            }

            // Capture happens before the invocation check, so a non-matching end still triggers
            // it; captureEntryStateFor keeps it to once per record.
            if (shouldCaptureExit(occurrenceDepth))
            {
                captureEntryStateFor(activeEntry, exitCallRecord, resultOrTarget, methodClass, methodName, params,
                        throwable, gatewayContext, occurrenceDepth);
            }

            if (exitCallRecord.isEqualTo(methodInvoked))
            {
                try
                {
                    // First thing to do is to compute the duration
                    exitCallRecord.computeDuration();

                    ErrorRecord er = null;
                    // timeTaken is the duration passed on to metrics, snapshot thresholds and
                    // createSnapshotExitCall, which treats it as nanoseconds when the record is
                    // tracing.
                    int timeTaken = exitCallRecord.getDuration();
                    if (throwable != null)
                    {
                        // The record's label goes into the error info. The same ErrorRecord is
                        // then used for the error service, the snapshot call and the frame.
                        String tryCatchLabel = exitCallRecord.getLabel();
                        er = ErrorRecorder.createErrorInfo(throwable, tryCatchLabel);
                    }

                    SnapshotExitCall exitCall = null;
                    // Report the exit call
                    if (shouldTrackExitCall())
                    {
                        // Metrics are reported before the snapshot is built. When
                        // shouldTrackExitCall is false neither happens, and exitCall stays null
                        // for the network reporter.
                        reportExitCallMetrics(resultOrTarget, methodClass, methodName, params, throwable,
                                gatewayContext, activeEntry, activeExit, exitCallRecord, logLevel, er, timeTaken);
                        exitCall = finishExitCall(resultOrTarget, methodClass, methodName, params, throwable,
                                gatewayContext, activeEntry, activeExit, e, exitCallRecord,
                                isCalledAsync, timeTaken, er, logLevel);
                    }
                    NetworkReporter nr = tms.getNetworkReporter();
                    if (nr.isEnabled())
                    {
                        // The network reporter gets the record even when no snapshot call was
                        // built, in which case exitCall is null.
                        nr.report(exitCallRecord, exitCall, activeEntry);
                    }

                    // Update the error status of the frame
                    if (tms.isErrorPropagationEnabled())
                    {
                        e.updateErrorStatus(throwable != null, activeEntry);
                    }
                }
                catch (Throwable t)
                {
                    // Reporting errors are logged here, so the finally block can still detach and
                    // register the record.
                    logger.error(encodedStrings[23] +
                                MethodExecutionEnvironment.toString(resultOrTarget, methodClass, methodName, params,
                                        throwable, gatewayContext) + encodedStrings[12] + getExitPointType() +
                                encodedStrings[11] + activeEntry, t);
                }
            }
        }
        finally
        {
            // Detaching, EUM notification and gateway registration happen only for the matching
            // invocation; a non-matching end leaves the record on the frame.
            if (exitCallRecord.isEqualTo(methodInvoked))
            {
                if (isTrace)
                {
                    logger.trace(encodedStrings[20] + e.toString());
                }

                e.setRecord(null);

                // This is called even when activeEntry is null, that is, for a call tracked only
                // on an exit context.
                EumDatabase.onExitCallFinished(activeEntry);

                // The gateway service comes from the thread context, not from the frame.
                Service gs = tms.getThreadContext().getService();

                if (shouldTrackExitCall() && gs.isEnabled())
                {
                    // Register the exit call record with the gateway service
                    if (tms.shouldRegisterContext(activeEntry) && registerRecord)
                    {
                        // Registration needs shouldTrackExitCall, an enabled service, the
                        // monitor's approval for this entry, and registerRecord still set.
                        gs.register(exitCallRecord);
                    }
                }
            }
        }

        if (isTrace)
        {
            logger.trace(encodedStrings[19]);
        }
    }

    /**
     * The order is: trace log, business-transaction and agent-wide metrics, the subclass hook,
     * then the error record. timeTaken is passed into the parameter reportExitCallMetricsInternal
     * calls occurrenceDepth, so each value that method reports under that name is this duration.
     */
    private void reportExitCallMetrics(Object resultOrTarget, String methodClass, String methodName, Object[] params,
            Throwable throwable, Object gatewayContext, TransactionContext5 activeEntry,
            ExitCallContext activeExit, TransactionRecord exitCallRecord, Level logLevel, ErrorRecord er, int timeTaken)
    {
        if (Level.TRACE.isGreaterOrEqual(logLevel))
        {
            logger.trace(encodedStrings[1] + activeEntry
                        + encodedStrings[0]
                        + MethodExecutionEnvironment.toString(resultOrTarget, methodClass, methodName, params,
                                throwable, gatewayContext) + "");
        }

        reportExitCallMetricsInternal(activeEntry, exitCallRecord, activeExit, resultOrTarget, methodClass, methodName, params,
                throwable, gatewayContext, timeTaken, logLevel);

        if (activeEntry != null)
        {
            // onExitCallTracked does nothing by default and only runs with an entry transaction;
            // the record's qualified flag is passed as isSuccess.
            onExitCallTracked(activeEntry, resultOrTarget, methodClass, methodName, params, throwable,
                    gatewayContext, exitCallRecord.isQualified());
        }
        // Report error
        if (throwable != null)
        {
            // er is non-null exactly when throwable is, because onMethodEndTracked builds it under
            // the same condition.
            TransactionMonitorService3.getTransactionMonitor().getErrorService().record(er);
        }
    }

    /**
     * Builds the snapshot exit call, if one is to be captured, and finishes the
     * exit call state on the frame.
     */
    private SnapshotExitCall finishExitCall(Object resultOrTarget, String methodClass, String methodName, Object[] params,
            Throwable throwable, Object gatewayContext, TransactionContext5 activeEntry, ExitCallContext activeExit,
            ExitCallFrame e, TransactionRecord exitCallRecord, boolean isCalledAsync, int timeTaken,
            ErrorRecord er, Level logLevel)
    {
        SnapshotExitCall exitCall = null;
        TransactionMonitor tms = TransactionMonitorService3.getTransactionMonitor();
        // Snapshot work needs a named, non-nested record. For exit types treated as async it also
        // needs the frame's snapshot limit not yet reached, unless the record is sampled. For
        // example, an async call with the limit reached and no sampling builds nothing, and the
        // monitor is cleared below.
        if (exitCallRecord.getName2() != null && !e.isNested() && (!isCalledAsync || !e.isSnapshotLimitReached()
                || exitCallRecord.isSampled()))
        {
            // First branch: the entry takes a snapshot and the record is not excluded, is at or
            // over SnapshotConfig.callThresholdMs, or is sampled. For example, an excluded,
            // unsampled call taking 40 against a threshold of 50 fails this test and falls through
            // to the later branches.
            if (activeEntry != null && activeEntry.hasSnapshot() && (!exitCallRecord.isExcluded() ||
                    timeTaken >= SnapshotConfig.callThresholdMs || exitCallRecord.isSampled()))
            {
                exitCall = createSnapshotExitCall(activeEntry, methodClass, methodName, timeTaken, er,
                        exitCallRecord, activeExit);
                // Only this branch records the call on the exit call monitor and the JDBC tracker.
                reportSnapshotCall(activeEntry, resultOrTarget, methodClass, methodName, params, throwable,
                        gatewayContext, exitCall, exitCallRecord, logLevel);
                e.markReported();
            }
            else if (isCalledAsync && (throwable != null || timeTaken >= tms.getExitCallMonitor().getSlowThreshold() ||
                    exitCallRecord.isSampled()))
            {
                // Async call without a snapshot entry: the call is built only if it threw, reached
                // the monitor's slow threshold, or is sampled.
                exitCall = createSnapshotExitCall(activeEntry, methodClass, methodName,
                                timeTaken, er, exitCallRecord, activeExit);
                e.markReported();
            }
            else if (!isCalledAsync && (throwable != null || getExitPointType() == TransactionExitPointType.JMS ||
                    getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC || timeTaken >= SnapshotConfig.callThresholdMs || exitCallRecord.isSampled()))
            {
                // Sync case: the frame builds the call itself. JMS and custom async exit types
                // always qualify, regardless of time or error.
                exitCall = e.createSnapshotCall(true);
                e.setError(er);
                e.markReported();
            }
            else if (!isCalledAsync && (activeEntry == null) && (activeExit != null) && !exitCallRecord.isExcluded())
            {
                // Sync call tracked only on an exit context with a non-excluded record: no
                // snapshot call is built, but the frame still keeps the error and is marked
                // reported.
                e.setError(er);
                e.markReported();
            }
        }
        if (exitCall != null)
        {
            // Socket counters are added to the snapshot call before the subclass captures its
            // state.
            addExitCallProperties(exitCall, exitCallRecord);
            // The subclass's state capture is skipped when the frame disables it.
            if (!e.isStateCaptureDisabled())
            {
                captureExitCallState(exitCallRecord, resultOrTarget, methodClass, methodName, params, throwable,
                    gatewayContext, exitCall);
            }

            // An async call keeps the snapshot call on the frame, a sync call returns it
            if (isCalledAsync)
            {
                // With AgentFlags.controlFlag set, an async call falls through to the monitor
                // clear below before returning. Otherwise, like every sync call, it returns here
                // without clearing.
                e.addCall(exitCall);
                if (!AgentFlags.controlFlag)
                {
                    return exitCall;
                }
            }
            else
            {
                return exitCall;
            }
        }

        // Reached when no call was built, or for an async call with controlFlag set; an entry that
        // takes a snapshot is then cleared from the exit call monitor.
        if (activeEntry != null && activeEntry.hasSnapshot())
        {
            TransactionMonitor server = tms;
            server.getExitCallMonitor().clear(activeEntry);
        }

        return exitCall;
    }

    /**
     * Decides whether reportSnapshotCall also hands the snapshot call to JdbcCallTracker.
     */
    private boolean isJdbcObject(Object o)
    {
        return JdbcObjectUtil.isJdbc(o);
    }

    private void reportSnapshotCall(TransactionContext5 activeEntry, Object resultOrTarget, String methodClass, String methodName,
            Object[] params, Throwable throwable, Object gatewayContext, SnapshotExitCall exitCall,
            TransactionRecord exitCallRecord, Level logLevel)
    {
        // The call is recorded with the monitor for this exit type before logging; the debug line
        // reads the milliseconds set by createSnapshotExitCall.
        TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().recordSnapshotCall(activeEntry, exitCall, getExitPointType(), exitCallRecord);
        if (Level.DEBUG.isGreaterOrEqual(logLevel))
        {
            logger.debug(encodedStrings[9] +
                        MethodExecutionEnvironment.toString(resultOrTarget, methodClass, methodName, params,
                                throwable, gatewayContext) + encodedStrings[8] + exitCall.getTimeTakenInMillis() +
                        encodedStrings[10] + getExitPointType());
        }

        // Set the snapshot call on the JdbcCallTracker
        if (isJdbcObject(gatewayContext))
        {
            // For a JDBC gatewayContext, the snapshot call is also stored on JdbcCallTracker
            // against that object.
            JdbcCallTracker.setSnapshotCall(gatewayContext, exitCall);
        }
    }

    private SnapshotExitCall createSnapshotExitCall(TransactionContext5 activeEntry, String methodClass, String methodName,
            int timeTaken, ErrorRecord er, TransactionRecord exitCallRecord, ExitCallContext activeExit)
    {
        // f mirrors AgentFlags.controlFlag as 0 or 1 and switches both the sequence counter and
        // the millisecond value below.
        int f = AgentFlags.controlFlag ? 1 : 0;
        // For a tracing record, timeTaken is treated as nanoseconds and converted to milliseconds
        // below.
        boolean hasCounters = exitCallRecord.isTracing();

        SnapshotExitCall exitCall = new SnapshotExitCall();

        // Record the error, if any
        if (er != null)
        {
            // One error is counted per exit call; its details come from getErrorDetails, which
            // subclasses may override.
            exitCall.setErrorCount(1);
            exitCall.setErrorDetails(getErrorDetails(er));
        }

        exitCall.setCallingMethod(methodClass + "" + methodName);

        // Example: sequence 3 with no transaction sequence id gives counter "3". With an id, the
        // id is joined with 3, unless controlFlag replaces the result with plain "3".
        int sequence = exitCallRecord.getSequence();
        String txSeq = activeEntry != null? activeEntry.getSequenceId() : null;

        // Embedded call sequence handling
        if (txSeq != null)
        {
            exitCall.setSnapshotSequenceCounter(txSeq + "" + sequence);
            if (f != 0)
            {
                exitCall.setSnapshotSequenceCounter(String.valueOf(sequence));
            }
        }
        else
        {
            exitCall.setSnapshotSequenceCounter(String.valueOf(sequence));
        }
        // Without tracking, no time at all is set on the snapshot call.
        if (isTrackingEnabled())
        {
            if (hasCounters)
            {
                // Example: a tracing record with timeTaken 5000000 gets 5000000 nanoseconds and
                // milliseconds from Formatter.nanosToMillis. controlFlag overwrites the
                // milliseconds with the raw 5000000.
                exitCall.setTimeTakenInNanos(timeTaken);
                exitCall.setTimeTakenInMillis((int) Formatter.nanosToMillis(timeTaken));
                if (f != 0)
                {
                    exitCall.setTimeTakenInMillis(timeTaken);
                }
            }
            else
            {
                exitCall.setTimeTakenInMillis(timeTaken);
            }
        }

        // The target component is the record's resolved name, which finishExitCall has already
        // checked is non-null.
        exitCall.setToComponentId(exitCallRecord.getName2());

        exitCall.setType(getExitPointType());
        exitCall.setExitPointName(getExitPointName());
        exitCall.setCustomExitPointId(getCustomExitPointId(exitCallRecord));
        // Exit calls collected on the record are attached as the snapshot call's nested async
        // calls.
        exitCall.setNestedAsyncCalls(exitCallRecord.getExitCalls());

        return exitCall;
    }

    /**
     * By default the details come straight from the ErrorRecord; subclasses can override this to
     * change what the snapshot call shows.
     */
    protected String getErrorDetails(ErrorRecord er)
    {
        return er.getDetails();
    }

    /**
     * Called after the exit call metrics have been reported for an active
     * entry context. Does nothing by default.
     */
    protected void onExitCallTracked(TransactionContext5 activeContext, Object resultOrTarget,
            String methodClass, String methodName, Object[] params, Throwable throwable, Object gatewayContext,
            boolean isSuccess)
    {
    }

    /**
     * Return the unique id assigned to this interceptor
     *
     * @return the unique id assigned to this interceptor
     */
    public abstract int getInterceptorId();

    /**
     * Return the human readable unique name of this interceptor
     *
     * @return the human readable unique name of this interceptor
     */
    @Override public abstract String getName();

    /**
     * Return the description of this interceptor
     *
     * @return the description of this interceptor
     */
    @Override public abstract String getDescription();

    /**
     * Decides before any record is created. A suppressed type is always skipped. A deferred type
     * is skipped when there is no snapshot transaction, or when the policy forces propagation for
     * that type.
     */
    protected boolean shouldSkipExitCall(TransactionContext5 activeTransaction)
    {
        //
        // First, skip if the exit call is disabled
        //
        if (TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isSuppressed(getExitPointType()))
        {
            return true;
        }

        //
        // Next, check if the exit call requires smart-exclusion
        //
        if (TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isDeferred(getExitPointType()))
        {
            //
            // if the exit call requires smart-exclusion, and snapshots are not enabled for the transaction, we should skip
            //
            if (activeTransaction == null || !activeTransaction.hasSnapshot())
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace(encodedStrings[31] + getExitPointType() + "");
                }
                return true;
            }
            //
            // if the exit call requires smart-exclusion, and is marked excluded at entry point, we should skip
            //
            if (TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isPropagationForced(getExitPointType()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the record ends up holding data, which both callbacks treat as keeping it.
     * It returns false when there is no handler, when an overflow backend is not registered, or
     * when hasData is false.
     */
    private boolean shouldSkipExitCallRecord(TransactionRecord exitCallRecord,
            Object methodInvoked,
            String methodClass,
            String methodName,
            Object[] params,
            Throwable throwable,
            Object gatewayContext,
            ExitCallFrame e)
    {
        // Obtain the handler that collects the exit call information
        ExitCallBackendInfo exitCallInfo = createExitCallHandler(methodInvoked, methodClass, methodName, params,
                throwable, gatewayContext, e, exitCallRecord);
        // With no handler, neither backend resolution nor ExitCallRegistry registration happens.
        if (exitCallInfo == null)
        {
            return false;
        }

        // Collect the exit call information due to the interceptor
       exitCallInfo.reportExit(methodInvoked, methodClass, methodName, params,
                throwable, gatewayContext, e, exitCallRecord);

        // An overflow backend marks the record sampled even when it is then rejected; only a
        // registered overflow backend replaces the record's name.
        if (exitCallRecord.getExitCallInfo() != null)
        {
            if (exitCallRecord.getExitCallInfo().isOverflowBackend())
            {
                // Overflown backend, consider this as a sampled call record
                exitCallRecord.setSampled(true);
                if (!exitCallRecord.getExitCallInfo().isOverflowBackendRegistered())
                {
                    return false;
                }
                exitCallRecord.setName(exitCallRecord.getExitCallInfo().getOverflowBackend());
            }
        }

        // Registration of the exit call info
        ExitCallRegistry.register(exitCallRecord);

        // Registration in ExitCallRegistry happens before the data check, so a record without data
        // is still registered.
        return exitCallRecord.hasData();
    }

    /**
     * @return the custom exit point ID, or <tt>NO_VALUE</tt> if a custom exit
     *         point ID is not set.
     */
    protected long getCustomExitPointId(
            @SuppressWarnings("unused") TransactionRecord record)
    {
        // Default: no custom id, so the CUSTOM reporting branches in reportExitCallMetricsInternal
        // are not taken.
        return NO_VALUE;
    }

    /**
     * Called for <tt>TransactionExitPointType.CUSTOM</tt> exit points with a
     * positive custom exit point ID.
     *
     * @return the custom exit point name.
     * @throws IllegalStateException unless overridden.
     */
    protected String getCustomExitPointName(
            @SuppressWarnings("unused") TransactionRecord record)
    {
        // Called by reportExitCallMetricsInternal for CUSTOM types with a positive id, so
        // subclasses returning such ids must override this or reporting fails into the warn log.
        throw new IllegalStateException(encodedStrings[27] + getExitPointType() + encodedStrings[28] +
                getExitPointName());
    }

    private boolean hasCustomExitPointId(TransactionRecord record)
    {
        return getCustomExitPointId(record) != NO_VALUE;
    }

    /**
     * Builds the TransactionDetails attached to a record tracked only on an exit context. The int
     * stored as duration is the value reportExitCallMetricsInternal received, which is the call's
     * timeTaken.
     */
    private TransactionDetails createExitCallInfo(TransactionRecord exitCallRecord, Throwable throwable,
            int occurrenceDepth, String handle, ExitCallInfo exitCallInfo)
    {
        TransactionDetails snapshot = new TransactionDetails();
        snapshot.exitPointType = getExitPointType();
        snapshot.customId = getCustomExitPointId(exitCallRecord);
        snapshot.exitPointName = getExitPointName();
        snapshot.hasCustomId = hasCustomExitPointId(exitCallRecord);
        snapshot.componentId = handle;
        snapshot.exitCallInfo = exitCallInfo;
        snapshot.error = (throwable != null);
        snapshot.duration = occurrenceDepth;
        // Deferred exit types never count as tracked, matching the tracking flag computed in
        // reportExitCallMetricsInternal.
        snapshot.timeTaken = TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isDeferred(getExitPointType()) ? false : isTrackingEnabled();
        return snapshot;
    }

    /**
     * Reports the finished exit call to the business transaction and the
     * agent-wide reporters. Without an entry context only the details are
     * attached to the record.
     */
    protected void reportExitCallMetricsInternal(TransactionContext5 activeEntry, TransactionRecord exitCallRecord,
            ExitCallContext activeExit, Object methodInvoked, String methodClass, String methodName,
            Object[] params, Throwable throwable, Object gatewayContext, int occurrenceDepth, Level logLevel)
    {
        // f mirrors AgentFlags.controlFlag. When set, custom and qualified calls are also sent
        // through the regular and unresolved report paths.
        int f = AgentFlags.controlFlag ? 1 : 0;
        // Calls tracked only on an exit context reach no business transaction. They get
        // TransactionDetails only when the exit context enables detail capture.
        if (activeEntry == null && activeExit != null)
        {
            if (exitCallRecord != null && activeExit.isDetailCaptureEnabled())
            {
                exitCallRecord.setDetails(createExitCallInfo(exitCallRecord, throwable, occurrenceDepth,
                        exitCallRecord.getName2(), exitCallRecord.getExitCallInfo()));
            }
            return;
        }

        // Reporting failures are logged at warn and swallowed, so finishExitCall still runs
        // afterwards.
        try
        {
            String handle = exitCallRecord.getName2();
            List exitPoints = activeEntry.getExitPoints();
            BusinessTransaction2 activeTransaction = activeEntry.getBusinessTransaction();

            // Without a business transaction on the entry, nothing is reported and no debug line
            // is written.
            if (activeTransaction != null)
            {
                //
                // if the exit call requires smart-exclusion, do not track the exit call
                //
                boolean tracking = TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isDeferred(getExitPointType())
                        ? false
                        : isTrackingEnabled();
                // A record without a resolved name is reported as unresolved below. A named record
                // is reported that way only when it is qualified and controlFlag is set.
                boolean reportInfo = handle == null;

                if (handle != null)
                {
                    boolean customReported = false;
                    if (getExitPointType() == TransactionExitPointType.CUSTOM
                            && hasCustomExitPointId(exitCallRecord))
                    {
                        // There is a customExitPointId
                        String name = getCustomExitPointId(exitCallRecord) > 0
                                ? getCustomExitPointName(exitCallRecord)
                                : getExitPointName();
                        // Example: id 7 takes its name from getCustomExitPointName, id 0 from
                        // getExitPointName. Both the transaction's reporter and the agent-wide
                        // exit reporter receive the call.
                        activeTransaction.getExitCallReporter().reportCustomExitCall(activeEntry, handle, getExitPointType(),
                                exitPoints, name, tracking, occurrenceDepth, throwable != null,
                                exitCallRecord.isTracing(), exitCallRecord, exitCallRecord.isQualified());
                        TransactionMonitorService3.getTransactionMonitor().getExitReporter().reportCustomExitCall(activeEntry, handle,
                                getExitPointType(), exitPoints, name, tracking, occurrenceDepth,
                                throwable != null, exitCallRecord.isTracing(), exitCallRecord, exitCallRecord.isQualified());
                        // Without controlFlag the custom report replaces the regular one; with it,
                        // the regular report is sent as well.
                        customReported = f == 0;
                    }

                    if (!customReported)
                    {
                        activeTransaction.getExitCallReporter().reportExitCall(activeEntry, handle, getExitPointType(),
                                getExitPointName(), exitPoints, tracking, occurrenceDepth, throwable != null,
                                exitCallRecord.isTracing(), exitCallRecord, exitCallRecord.isQualified());
                        TransactionMonitorService3.getTransactionMonitor().getExitReporter().reportExitCall(activeEntry, handle, getExitPointType(), getExitPointName(), exitPoints, tracking, occurrenceDepth, throwable != null,
                                exitCallRecord.isTracing(), exitCallRecord, exitCallRecord.isQualified());

                        // Only records with a binding add an entry to the agent's metrics
                        // reporter.
                        if (exitCallRecord.getBinding() != null)
                        {
                            TransactionMonitorService3.getTransactionMonitor().getMetricsReporter().addExitCallMetric(getExitPointType(),
                                    getExitPointName(), occurrenceDepth, throwable != null);
                        }
                    }

                    if (exitCallRecord.isQualified())
                    {
                        // Qualified named calls are also recorded with the EUM reporter, using the
                        // same tracking flag and timing.
                        TransactionMonitorService3.getTransactionMonitor().getEumReporter().recordQualifiedExitCall(handle,
                                getExitPointType(), getExitPointName(), tracking, occurrenceDepth, throwable != null,
                                exitCallRecord.isTracing());
                        reportInfo = f != 0;
                    }
                }

                if (reportInfo)
                {
                    // Backend info is read from the record currently on the entry frame, not from
                    // exitCallRecord; when it is missing, nothing unresolved is reported.
                    ExitCallInfo exitCallInfo = activeEntry.getRecord().getExitCallInfo();
                    if (exitCallInfo != null)
                    {
                        if (getExitPointType() == TransactionExitPointType.CUSTOM
                                && hasCustomExitPointId(exitCallRecord))
                        {
                            // There is a customExitPointId
                            String name = getCustomExitPointId(exitCallRecord) > 0
                                    ? getCustomExitPointName(exitCallRecord)
                                    : getExitPointName();
                            activeTransaction.getExitCallReporter().reportCustomUnresolvedExitCall(activeEntry, exitCallInfo,
                                    getExitPointType(), exitPoints, name, tracking, occurrenceDepth,
                                    throwable != null, exitCallRecord.isTracing(), exitCallRecord,
                                    exitCallRecord.isQualified());

                            // With controlFlag, the custom unresolved call is also reported as a
                            // regular unresolved one.
                            if (f != 0)
                            {
                                activeTransaction.getExitCallReporter().reportUnresolvedExitCall(activeEntry, exitCallInfo,
                                        getExitPointType(), getExitPointName(), exitPoints, tracking,
                                        occurrenceDepth, throwable != null, exitCallRecord.isTracing(),
                                        exitCallRecord, exitCallRecord.isQualified());
                            }
                        }
                        else
                        {
                            activeTransaction.getExitCallReporter().reportUnresolvedExitCall(activeEntry, exitCallInfo,
                                    getExitPointType(), getExitPointName(), exitPoints, tracking,
                                    occurrenceDepth, throwable != null, exitCallRecord.isTracing(),
                                    exitCallRecord, exitCallRecord.isQualified());
                        }
                    }
                }
                if (Level.DEBUG.isGreaterOrEqual(logLevel))
                {
                    logger.debug(encodedStrings[32] + activeTransaction + encodedStrings[36] + tracking);
                }
            }
        }
        catch (Throwable t)
        {
            logger.warn(encodedStrings[35] +
                        MethodExecutionEnvironment.toString(activeExit, methodClass, methodName, params,
                                throwable, gatewayContext) + encodedStrings[34] + getExitPointType() +
                        encodedStrings[33] + activeEntry, t);
        }
    }

    /**
     * Determine if the exit call is being tracked.
     *
     * @return true if tracking is enabled.
     */
    protected boolean isTrackingEnabled()
    {
        // By default tracking follows shouldTrackExitCall. Overriding this changes whether
        // snapshot calls get times and the tracking flag sent to reporters.
        return shouldTrackExitCall();
    }

    /**
     * Whether the exit call is deferred. Not deferred by default.
     */
    protected boolean isDeferred(TransactionRecord exitCallRecord)
    {
        // Returning true enables the deferred early path in onMethodEndTracked for records still
        // lacking a name and backend info.
        return false;
    }

    protected void cleanupTransactionState()
    {
        try
        {
            // The thread context is reset only when the configuration property keyed by entry 29
            // parses as true, with false as the default, and the exit type is not deferred.
            if (StringUtils.parseBoolean(TransactionMonitorService3.getTransactionMonitor().getConfiguration().getProperties().get(encodedStrings[29]), false)
                    && !TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isDeferred(getExitPointType()))
            {
                TransactionMonitorService3.getTransactionMonitor().getThreadContext().reset(false);
            }
        }
        catch (Throwable t)
        {
            // Any failure is logged at debug only, so cleanup does not disturb the intercepted
            // call.
            logger.debug(encodedStrings[30], t);
        }
    }

    //
    // Methods subclasses must implement
    //

    /**
     * Determines if the exit call should be reported.
     */
    protected abstract boolean shouldTrackExitCall();

    /**
     * Determine if this exit call record still needs its backend resolved.
     */
    protected abstract boolean requiresExitCallTracking(TransactionRecord exitCallRecord);

    /**
     * Return the instance that will be used to collect the actual exit call
     * information for the call record
     *
     * @return the instance that will be used to collect the actual exit call
     *         information for the call record
     */
    protected abstract ExitCallBackendInfo createExitCallHandler(Object methodInvoked, String methodClass,
            String methodName, Object[] params, Throwable throwable, Object gatewayContext, ExitCallFrame e,
            TransactionRecord exitCallRecord);

    /**
     * Return whether the entry state should be captured at method begin.
     */
    protected abstract boolean shouldCaptureEntry(int occurrenceDepth);

    /**
     * Return whether the entry state should be captured at method end.
     */
    protected abstract boolean shouldCaptureExit(int occurrenceDepth);

    /**
     * Capture data necessary for computing the exit state.
     */
    protected abstract void captureEntryState(Object methodInvoked, String methodClass, String methodName,
            Object[] params, Throwable throwable, Object gatewayContext, TransactionContext5 transactionCall, int occurrenceDepth);

    /**
     * Capture data necessary for computing the exit call snapshot state.
     */
    protected abstract void captureExitCallState(TransactionRecord exitCallRecord, Object origObj, String methodClass,
            String methodName, Object[] params, Throwable throwable, Object gatewayContext, SnapshotExitCall exitCall);

    /**
     * This type drives policy lookups, reporter calls, snapshot typing and the default exit point
     * name.
     */
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Return the name of the exit point.
     */
    protected String getExitPointName()
    {
        // The default name is the ConfigKeys key for the exit type, which is passed as both
        // arguments.
        TransactionExitPointType exitPointType = getExitPointType();
        String predicate = ConfigKeys.keyFor(exitPointType, exitPointType);
        return predicate;
    }

    /**
     * Return the sequence in which a transaction interceptor needs to be
     * applied.
     */
    public int getPriority()
    {
        // A fixed priority of 6000 unless a subclass overrides it.
        return 6000;
    }

    /**
     * Adds the exit call properties in the <tt>TransactionRecord</tt> to the
     * <tt>SnapshotExitCall</tt>.
     *
     * @param snapshotCall the SnapshotExitCall.
     * @param exitCallRecord the TransactionRecord in which the exit call
     *            properties are stored.
     */
    private void addExitCallProperties(SnapshotExitCall snapshotCall, TransactionRecord exitCallRecord)
    {
        // Nothing is added unless at least one socket read or write was counted; a null call or
        // null record also returns early.
        if (snapshotCall == null || exitCallRecord == null || (exitCallRecord.getSocketReadCount() <= 0 && exitCallRecord.getSocketWriteCount() <= 0))
        {
            return;
        }

        // Existing properties are kept, properties with the same key are overwritten
        NameValuePair[] exitCallProperty = snapshotCall.getProperties();
        // Example: read count 2, bytes read 512 and write count 0 add two keys. Write time and
        // bytes written are still added when positive, even with no writes counted.
        Map<String, String> exitCallProps = (exitCallProperty != null)
                ? NameValuePair.convertNameValuePairsToMap(exitCallProperty)
                : new HashMap<String, String>();
        if (exitCallRecord.getSocketReadCount() > 0)
        {
            exitCallProps.put(encodedStrings[4], Long.toString(exitCallRecord.getSocketReadCount()));
        }
        if (exitCallRecord.getSocketReadTime() > 0)
        {
            exitCallProps.put(encodedStrings[3], Long.toString(exitCallRecord.getSocketReadTime()));
        }
        if (exitCallRecord.getSocketBytesRead() > 0)
        {
            exitCallProps.put(encodedStrings[6], Long.toString(exitCallRecord.getSocketBytesRead()));
        }
        if (exitCallRecord.getSocketWriteCount() > 0)
        {
            exitCallProps.put(encodedStrings[5], Long.toString(exitCallRecord.getSocketWriteCount()));
        }
        if (exitCallRecord.getSocketWriteTime() > 0)
        {
            exitCallProps.put(encodedStrings[2], Long.toString(exitCallRecord.getSocketWriteTime()));
        }
        if (exitCallRecord.getSocketBytesWritten() > 0)
        {
            exitCallProps.put(encodedStrings[7], Long.toString(exitCallRecord.getSocketBytesWritten()));
        }
        // The merged map is converted back to ordered pairs, which replace the call's previous
        // properties array.
        snapshotCall.setProperties(NameValuePair.convertMapToOrderedNameValuePairs(exitCallProps));
    }

    /**
     * Only a one-character buffer is changed, by XOR with 38; empty or longer input comes back as
     * its plain char array.
     */
    private static char[] encode(String source)
    {
        char[] buffer = source.toCharArray();
        if (buffer.length == 1)
        {
            buffer[0] ^= 38;
        }
        return buffer;
    }

    /**
     * XORs each char in place with a key chosen by its index mod 5 (for example, index 6 uses
     * 114), then interns the result so equal strings share one instance.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0, len=chars.length; i < len; i++)
        {
            chars[i] ^= (i % 5 == 0) ? 27 : (i % 5 == 1) ? 114 : (i % 5 == 2) ? 15 : (i % 5 == 3) ? 117 : 38;
        }
        return new String(chars).intern();
    }
}
