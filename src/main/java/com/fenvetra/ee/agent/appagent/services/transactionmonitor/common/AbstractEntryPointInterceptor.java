/*
 * Tracks instrumented methods that can begin a business transaction: the begin hook decides
 * whether a call starts a transaction, nests inside one or only names one, and the end hook
 * finishes whatever the begin hook started. onMethodBeginTracked runs processEntry, which reads
 * the per-thread context from the monitor, applies the gate checks in shouldProcess, asks the
 * entry point handler whether the new entry point matches, and returns a Byte marker built from
 * four flags. onMethodEndTracked passes that marker to processExit, whose bits select ending
 * service endpoint collection, resetting the thread context, closing the transaction through
 * finishTransaction, and reporting exit calls and stats. Subclasses supply the entry point type
 * and createTransaction, and can narrow the filter hooks. Both hooks share the thread context, its
 * transaction and its caller trace entry, so the end hook relies on the state its begin hook left
 * on the same thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ConfigurationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryMatchConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransientConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumDatabase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSnapshotRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.ReturnValueUtil;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.util.Clock;
import org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public abstract class AbstractEntryPointInterceptor extends AbstractBciInterceptor implements TransactionPolicy {

    /**
     * Shared by the instance methods and the static snapshot and CPU helpers; its name is produced
     * by the same char decoding as the message table below.
     */
    private static final Logger logger = Logger.getLogger(decodeChars(prepareChars("")));

    /*
     * Begin-result bits asking the exit to handle the caller trace entry (1)
     * or the transaction (2).
     */
    public static final byte ENTRY_MASK = 1 + 2;

    /**
     * Set once in the constructor from the inherited context and used by the begin path for the
     * thread context, policy lookups and error counting; the exit path reaches the monitor through
     * TransactionMonitorService3 instead.
     */
    private final TransactionMonitor agentContext;

    /*
     * Encoded message texts, decoded once when the class is loaded.
     */
    private static final String[] STRINGS = {decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars(""))};

    /**
     * initAgentContext has to run first because it fills the inherited context field that is then
     * cast; a context that is not a TransactionMonitor makes construction fail with a
     * ClassCastException.
     */
    public AbstractEntryPointInterceptor() {
        initAgentContext();
        agentContext = (TransactionMonitor) this.context;
    }

    /**
     * These three flags ask the BCI engine for the arguments at entry, for the end callback, and
     * for the returned value, all of which processEntry and processExit use.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Passed to shouldProceed as its processExit flag: false, the default here, sends a new entry
     * point through transaction discovery, while true makes shouldProceed only test it against
     * already known transactions.
     */
    public boolean isDeferredEntry() {
        return false;
    }

    /** An entry point tracks the exit calls of its transactions by the monitor's policy. */
    public boolean isSuppressed(TransactionExitPointType type) {
        return agentContext.getTransactionPolicy().isSuppressed(type);
    }

    /**
     * This method and the two after it forward to the monitor's own transaction policy for the
     * given exit type, like isSuppressed above.
     */
    public boolean isDeferred(TransactionExitPointType type) {
        return agentContext.getTransactionPolicy().isDeferred(type);
    }

    public boolean isPropagationForced(TransactionExitPointType type) {
        return agentContext.getTransactionPolicy().isPropagationForced(type);
    }

    public boolean isRecordSuppressed(TransactionExitPointType type, TransactionRecord record) {
        return agentContext.getTransactionPolicy().isRecordSuppressed(type, record);
    }

    /**
     * Entry into a method.
     */
    @Override
    public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] params, int selector) {
        if (this.agentContext == null) {
            this.initAgentContext();
        }

        // The cross-app context is sampled before processEntry so that a context created during
        // this entry can be told apart from one an outer call already set.
        TransactionContext3 transactionContext = this.agentContext.getThreadContext();
        CrossAppContext crossAppContext = transactionContext.getCrossAppContext();
        // The value returned here comes back to onMethodEndTracked as its first argument, so
        // whatever is returned must be something processExit can read or unwrap.
        Object result = this.processEntry(object, className, methodName, params, selector);

        /*
         * If the cross-app context was created by this entry, hand the result
         * back wrapped in it.
         */
        CrossAppContext crossAppContextAfterEntryMethod = transactionContext.getCrossAppContext();
        // Wraps only when the context was null before and set after. The wrapper becomes the begin
        // result, and when onMethodEndTracked sees it, it clears the thread's cross-app context,
        // so the context lasts exactly as long as the call that created it.
        if (crossAppContextAfterEntryMethod != null && crossAppContext == null) {
            crossAppContextAfterEntryMethod.setResult(result);
            result = crossAppContextAfterEntryMethod;
        }

        return result;
    }

    /**
     * Tracks a possible transaction entry and returns the marker that is
     * handed to the method exit.
     */
    public Object processEntry(Object object, String className, String methodName, Object[] params, int selector) {
        // Log levels are read once so that the level checks across this long method agree for the
        // whole call.
        final boolean tracingEnabled = logger.isTraceEnabled();
        final boolean debugEnabled = logger.isDebugEnabled();
        // txnCtx is the transaction already open on this thread, if any; a non-null value means
        // this call is nested inside it, and a null value means this call may start one.
        final TransactionContext3 transactionContext = this.agentContext.getThreadContext();
        TransactionContext5 txnCtx = transactionContext.getTransaction();
        TransactionContext4 callerTraceEntry = transactionContext.getCallerTraceEntry();
        // Kept by identity so the finally block can tell whether anything in this entry replaced
        // the thread's caller trace entry; a changed reference sets the createdMatchNestedRule
        // flag of the marker.
        TransactionContext4 lastCallerTraceEntry = callerTraceEntry;

        // Only capturingEntry and the three flags computed in the finally block reach the marker;
        // invokeOnExit records whether a transaction already existed before the match check.
        boolean invokeOnExit = false;
        boolean capturingEntry = false;
        boolean cleared = false;
        boolean createdMatchNestedRule = false;
        ServiceEndpoint entryTypeTxnBoundary = null;

        // Runs before any matching, so a pending exit call entry and the snapshot's call graph are
        // dropped even if this call is not tracked further.
        if (this.agentContext.shouldClearCallGraph()) {
            this.clearCallGraph(txnCtx);
        }

        try {
            // Inside a running transaction no new transaction is started; the call is only
            // recorded as a nested entry point, and only when that transaction is taking a
            // snapshot.
            if (txnCtx != null) {
                if (tracingEnabled) {
                    logger.trace(STRINGS[15] + MethodExecutionEnvironment.toString(object, className, methodName, params) + STRINGS[16] + txnCtx
                            + "");
                }

                if (txnCtx.hasSnapshot()) {
                    // A null object yields no entry point here, so a nested call without a
                    // receiver is skipped.
                    final TransactionContext2 nestedEntryPoint = this.createEntryPoint(transactionContext, object, className, methodName, params, false, selector);
                    if (nestedEntryPoint != null) {
                        this.bindEntryPoint(transactionContext, className, nestedEntryPoint);

                        // The thread's entry point is replaced only when bindEntryPoint did not
                        // bind it; the default bindEntryPoint binds nothing, so whether this runs
                        // depends on the entry point and the subclass.
                        if (nestedEntryPoint.isBound() == false) {
                            transactionContext.setEntryPoint(nestedEntryPoint);
                        }
                    }
                }
            } else {
                /*
                 * Drop a caller trace entry whose affinity is no longer valid.
                 */
                if (callerTraceEntry != null && !this.hasNoCallerState(callerTraceEntry, selector)) {
                    // A caller trace entry is kept only while hasNoCallerState accepts it, which
                    // by default means its affinity is null; otherwise it is removed from the
                    // thread and purged before shouldProcess sees the caller, so shouldProcess is
                    // then given null.
                    transactionContext.clearCallerTraceEntry();
                    ((TransactionContext) callerTraceEntry).purge(TransactionContext.PurgeReason.invalidAffinity);
                    callerTraceEntry = null;
                }

                // The checks run in a fixed order: agent enabled, monitor not paused, agent
                // registered, handler policy, caller not suppressed, and the two selector filters;
                // the first one that fails ends the entry.
                if (this.shouldProcess(callerTraceEntry, object, className, methodName, params, selector)) {
                    if (tracingEnabled) {
                        logger.trace(STRINGS[13] + MethodExecutionEnvironment.toString(object, className, methodName, params) + STRINGS[16] + txnCtx + "");
                    }

                    // The entry point is built before the attempt is counted, so an entry that
                    // later fails to match still counts as an attempt.
                    final TransactionContext2 newEntryPoint = this.createEntryPoint(transactionContext, object, className, methodName, params, false, selector);

                    // The transaction flag is read before shouldProceed so that a transaction that
                    // appears during the match check can be told apart from one already present.
                    this.agentContext.markEntryAttempt();
                    // whether the thread context already had a transaction
                    invokeOnExit = transactionContext.hasTransaction();

                    // With the default isDeferredEntry this asks whether to discover a
                    // transaction; a null entry point (no receiver object) is treated as no match.
                    if (!this.shouldProceed(newEntryPoint, selector, this.isDeferredEntry())) {
                        /*
                         * Did not match any intercept point
                         */
                        callerTraceEntry = transactionContext.getCallerTraceEntry();
                        // The caller trace entry is read again because it may have changed since
                        // it was read at the start of the method; a pending entry gets the current
                        // time as its start and this interceptor as its match point.
                        if (callerTraceEntry != null && callerTraceEntry.isPending()) {
                            callerTraceEntry.setStartTime(Clock.now());
                            callerTraceEntry.setMatchPoint(this);
                        }

                        // A transaction that exists now but did not before the check was started
                        // during matching, so the exit is still told to handle it even though no
                        // intercept point matched.
                        if (transactionContext.hasTransaction() && invokeOnExit == false) {
                            capturingEntry = true;
                        }
                    } else {
                        /*
                         * Matched an intercept point.
                         */
                        txnCtx = transactionContext.getTransaction();

                        // Returning here from inside the try still runs the finally block, but its
                        // marker is discarded; the null begin result makes processExit return at
                        // once.
                        if (txnCtx == null) {
                            logger.warn(STRINGS[14]);
                            return null;
                        }

                        // Origin fields are copied only when origin tracking is enabled on the
                        // agent context.
                        this.copyContextFields(txnCtx, transactionContext);
                        txnCtx.setEntryPoint(newEntryPoint);
                        // Done after the entry point is set, so the start time handed to the
                        // cross-app context comes from the business transaction now attached.
                        this.recordStartTime(transactionContext, txnCtx);

                        if (debugEnabled) {
                            logger.debug(STRINGS[11] + txnCtx.getDescription() + "");
                        }

                        // The registry collects the interceptors of this transaction;
                        // finishTransaction closes it and logs the count it returns.
                        txnCtx.getCallRegistry().register(this);

                        callerTraceEntry = transactionContext.getCallerTraceEntry();
                        txnCtx.markStarted();

                        // Default true; an override returning false leaves the transaction matched
                        // and flagged for the exit, but without startTransaction, hotspots or
                        // snapshot binding.
                        if (this.shouldCaptureEntry(selector)) {
                            // Sampled before startTransaction so that a snapshot that existed
                            // before the start still triggers debug snapshot events when
                            // startTransaction leaves no usable snapshot.
                            boolean hasSnapshot = txnCtx.hasSnapshot();
                            this.agentContext.startTransaction(txnCtx, this.getCallStackCollector());

                            // Hotspot collection for this thread starts only while the diagnostic
                            // hotspot switch is on; collectSnapshot later takes or resets that
                            // thread data.
                            if (DiagnosticMode.hotspotsEnabled) {
                                AHotspotInterceptor.startTransaction(txnCtx);
                            }

                            // The entry point is bound only when a snapshot object is actually
                            // present, since binding attaches it to the snapshot being recorded.
                            if (txnCtx.hasSnapshot() && txnCtx.getSnapshot() != null) {
                                this.bindEntryPoint(transactionContext, className, newEntryPoint);
                                if (AgentDebugEventSender.hasSnapshotListeners) {
                                    this.agentContext.getSnapshotManager().sendDebugSnapshotEvents();
                                }

                            } else if (hasSnapshot && AgentDebugEventSender.hasSnapshotListeners) {
                                this.agentContext.getSnapshotManager().sendDebugSnapshotEvents();
                            }
                        }

                        // Tracing inside logDebugState is still guarded by its own trace-level
                        // check; the debug line itself needs the transaction just set on the
                        // thread.
                        if (debugEnabled) {
                            this.logDebugState(transactionContext, className, methodName, false);
                        }

                        // Runs for every matched entry, whether or not a snapshot is being taken.
                        HttpSnapshotRecorder.record(txnCtx, callerTraceEntry);
                        // A matched entry always asks the exit to handle the transaction, even
                        // when shouldCaptureEntry declined to start capturing.
                        capturingEntry = true;
                    }
                }
            }
        } catch (Throwable e) {
            // Failures in tracking are logged and the transaction is closed and flagged in error,
            // so the instrumented method itself never sees the exception.
            handleInterceptorError(object, className, methodName, params, debugEnabled, txnCtx, STRINGS[10], e, logger);
            // Closing the transaction here makes processExit skip finishTransaction for it,
            // because the exit only finishes transactions that are still open.
            this.markEntryError(txnCtx, e);
        } finally {
            // Runs on every path except the early null return, including a rejected or failed
            // entry, so discovery naming, the clear flag and endpoint resolution do not depend on
            // whether a transaction matched.
            try {
                // True only when the transient discovery config named this entry; the thread's
                // clear-context request then forces the flag on as well.
                cleared = this.matchDiscoveryConfig(object, className, methodName, params, selector);
                if (transactionContext.shouldClearContext()) {
                    cleared = true;
                }
                final EntryPointHandler handler = TransactionMonitorService3.getEntryPointHandler(this.getEntryPointType());
                // This entry point is built with matchExitCall true, so onEntryPointCreated
                // overrides can tell it apart from the ones built for matching and discovery.
                final TransactionContext2 newEntryPoint = this.createEntryPoint(transactionContext, object, className, methodName, params, true, selector);
                // The result counts toward the marker only when it is non-null and reports itself
                // active.
                entryTypeTxnBoundary = this.getInterceptorHandler().resolveServiceEndpoint(transactionContext, txnCtx, object, className, methodName, params, selector,
                        this.agentContext, handler, newEntryPoint);
            } catch (Throwable e) {
                logger.error(STRINGS[12], e);
            }

            // Checked outside the inner try so that a failure in discovery or endpoint resolution
            // does not lose this flag.
            if (lastCallerTraceEntry != transactionContext.getCallerTraceEntry()) {
                createdMatchNestedRule = true;
            }
        }
        // The four flags are packed into the Byte marker that processExit decodes bit by bit; for
        // example, processExit reads bit 4 to end service endpoint collection and bit 8 to reset
        // the thread context.
        return ReturnValueUtil.toMarker(
                entryTypeTxnBoundary != null && entryTypeTxnBoundary.isActive(), cleared, createdMatchNestedRule, capturingEntry);
    }

    /**
     * Origin fields move from the thread context to the transaction only when origin tracking is
     * on; otherwise the transaction keeps its own values.
     */
    private void copyContextFields(TransactionContext5 txnCtx, TransactionContext3 transactionContext) {

        if (com.fenvetra.ee.agent.appagent.kernel.AgentContext.getInstance().isOriginTrackingEnabled()) {
            txnCtx.setOriginId(transactionContext.getOriginId());
            txnCtx.setOriginName(transactionContext.getOriginName());
            txnCtx.setOriginData(transactionContext.getOriginData());
        }
    }

    /**
     * Names the entry from the transient discovery config of this entry point
     * type, if one is set.
     *
     * @return boolean true if a transaction name was matched
     */
    private boolean matchDiscoveryConfig(Object object, String className, String methodName, Object[] params, int selector) {

        // Uses the monitor from TransactionMonitorService3 rather than the instance field, like
        // the exit path does.
        final TransactionContext3 transactionContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
        final TransientConfigHolder transientHolder = TransactionMonitorService3.getTransactionMonitor().getTransientConfigHolder();

        // A thread with discovery disabled never gets a transient name, even when a config exists.
        if (transactionContext.isDiscoveryDisabled()) {
            return false;
        }

        // No transient config, no config map, or no entry for this entry point type each give
        // false without building an entry point.
        TransientBTDiscoveryConfig tdcfg = transientHolder.getDiscoveryConfig();
        if (null == tdcfg)
            return false;
        Map discoveryConfigs = tdcfg.getConfigMap();

        TransactionMatchPointConfig btDiscoveryConfig = null;
        if (null != discoveryConfigs)
            btDiscoveryConfig = (TransactionMatchPointConfig) discoveryConfigs.get(this.getEntryPointType());

        if (null != btDiscoveryConfig) {

            // Yet another entry point is built for naming, separate from the one used for
            // matching, so createTransaction and onEntryPointCreated run again for it.
            final TransactionContext2 newEntryPoint = this.createEntryPoint(transactionContext, object, className, methodName, params, false, selector);
            if (null != newEntryPoint) {

                // HTTP entry points are marked before naming, and the flag is also passed to the
                // reporter so it can treat them differently.
                boolean isHTTP = newEntryPoint instanceof HttpRequestData;

                if (isHTTP)
                    ((HttpRequestData) newEntryPoint).setMarked(true);

                // The config found for this entry point type is wrapped in a DiscoveryMatchConfig
                // before the handler derives a name; a null name means no match.
                String txnName = this.getInterceptorHandler().discoverBusinessTransactionName(
                        newEntryPoint, selector, new DiscoveryMatchConfig(btDiscoveryConfig));
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[9] + txnName);
                }

                if (null != txnName) {

                    // Only a non-null name is reported, together with the entry point type and the
                    // entry point itself, and only then does this method return true.
                    TransactionReporter2.report(txnName, logger,
                            this.getEntryPointType(), isHTTP, newEntryPoint);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The start time is passed as a decimal string; for example, a start time of 5000 becomes
     * "5000", and a start time of 0 is treated as unset and not passed.
     */
    private void recordStartTime(TransactionContext3 transactionContext, TransactionContext5 txnCtx) {
        //
        // Pass the business transaction start time to the cross-app context.
        //
        CrossAppContext crossAppContext = transactionContext.getCrossAppContext();
        if (crossAppContext != null) {
            long startTime = txnCtx.getBusinessTransaction().getStartTime();
            if (startTime != 0) {
                crossAppContext.setStartTime(Long.toString(startTime));
            }
        }
    }

    /**
     * Closes the transaction under its own lock, the same lock finishTransaction uses, flags its
     * snapshot, and tells the monitor an entry failed; any exception here is logged with the
     * original throwable instead of being thrown.
     */
    private void markEntryError(TransactionContext5 txnCtx, Throwable throwable) {
        try {
            if (txnCtx != null) {
                synchronized (txnCtx) {
                    txnCtx.setClosed(true);
                }
                if (txnCtx.hasSnapshot()) {
                    Snapshot snapshot = txnCtx.getSnapshot();
                    if (snapshot != null) {
                        snapshot.markError();
                    }
                }
            }

            // Runs even when there is no transaction, so every failed entry reaches the monitor's
            // error hook.
            this.agentContext.onEntryError();
        } catch (Exception err) {
            logger.error(STRINGS[24], throwable);
        }
    }

    /**
     * Whether a matched entry should start capturing data; always true here.
     *
     * @param selector the interception selector
     * @return boolean
     */
    protected boolean shouldCaptureEntry(int selector) {
        // Subclasses can override this to keep a match without starting capture for some
        // selectors.
        return true;
    }

    /**
     * Does nothing unless the thread context holds request data; then the request's exists flag is
     * set and the caller trace entry, if any, is marked as having found an entry point.
     */
    protected void applyStateFlags(boolean httpRequestExists, HttpRequestData httpRequest, TransactionContext4 callerTraceEntry) {
        if (null != TransactionMonitorService3.getTransactionMonitor().getThreadContext().getRequestData()) {
            httpRequest.setRequestExists(httpRequestExists);
            if (null != callerTraceEntry)
                callerTraceEntry.setEntryFound(true); // found an entry point.
        }
    }

    @Override
    public void onMethodEndTracked(Object diff, Object object, String className, String methodName, Object[] params, Throwable ex, Object result, int selector) {
        // A ResultWrapper is unwrapped to the marker it carries; any other value that is not a
        // Byte makes processExit return without work.
        Object berby = diff;
        if (diff instanceof ResultWrapper) {
            berby = ((ResultWrapper) diff).getResult();
        }

        // The exit is processed before the cross-app context is cleared, so finishing the
        // transaction can still read it.
        this.processExit(berby, object, className, methodName, params, ex, result, selector);

        // Only a begin result that is itself the cross-app context (set when this entry created
        // it) clears the thread's context, which keeps an outer call's context in place.
        if (diff instanceof CrossAppContext) {
            if (this.agentContext == null) {
                this.initAgentContext();
            }

            this.agentContext.getThreadContext().clearCrossAppContext();
        }
    }

    /**
     * Exit from a method.
     *
     * @param resultOfOnMethodBegin marker returned by the method entry
     */
    public void processExit(Object resultOfOnMethodBegin, Object object, String className, String methodName, Object[] params, Throwable ex, Object result, int selector) {
        // A null or non-Byte begin result means the entry tracked nothing, for example when a
        // matched entry found no transaction on the thread.
        if (resultOfOnMethodBegin == null) {
            return;
        }
        if (resultOfOnMethodBegin instanceof Byte == false) {
            return;
        }
        boolean endpointMatched = false;
        // Bits are tested separately: for example, marker 6 (4 plus 2) ends service endpoint
        // collection, skips the context reset, and finishes the transaction if one is present.
        final byte marker = ((Byte) resultOfOnMethodBegin).byteValue();
        // The flag passed tells the endpoint factory whether the method ended with an exception.
        if ((marker & 4) == 4) {
            endpointMatched = true;
        }
        if (endpointMatched) {
            this.getInterceptorHandler().getServiceEndpointFactory().finishCollecting(null != ex);
        }
        // The reset runs before any transaction handling, so the steps below read the thread
        // context as it is after the reset.
        if ((marker & 8) == 8) {
            // clear the transaction context.
            this.clearTransactionState(TransactionMonitorService3.getTransactionMonitor().getThreadContext());
        }

        // Without bit 1 or bit 2 there is neither a caller trace entry nor a transaction for this
        // exit to handle.
        if ((marker & AbstractEntryPointInterceptor.ENTRY_MASK) == 0) {
            /*
             * no exit point marker found
             */
            return;
        }

        // Each flag needs both its bit and the object on the thread: bit 1 counts only with a
        // caller trace entry present, and bit 2 only with a transaction present.
        final TransactionContext3 transactionContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
        final TransactionContext5 txCtx = transactionContext.getTransaction();
        final TransactionContext4 callerTraceEntryMethod = transactionContext.getCallerTraceEntry();
        boolean createdTxn2 = false;
        boolean capturingExit = false;
        if (callerTraceEntryMethod != null && (marker & 1) > 0) {
            capturingExit = true;
        }
        if (txCtx != null && (marker & 2) > 0) {
            createdTxn2 = true;
        }

        try {
            // A transaction closed earlier, for example by markEntryError, falls to the else
            // branch, where only an exception thrown by the method is recorded.
            if (txCtx != null && !txCtx.isClosed()) {
                if (logger.isTraceEnabled()) {
                    logger.trace(STRINGS[23] + MethodExecutionEnvironment.toString(object, className, methodName, params) + STRINGS[16] + txCtx
                            + STRINGS[18] + createdTxn2 + STRINGS[6] + STRINGS[17] + capturingExit
                            + "");
                }

                // The returned value is stored on the thread's EJB invocation data, if any, before
                // onEndTracking runs, so subclasses see both the value and the class name of the
                // result, or null for a null result.
                if (createdTxn2) {
                    // The entry's end hook, with the thread's call data holding the returned value
                    EjbInvocationContext invocation = (EjbInvocationContext) transactionContext.getContext(EjbInvocationContext.class);
                    if (invocation != null) {
                        invocation.setReturnedValue(result);
                    }
                    this.onEndTracking(transactionContext, result == null ? null : result.getClass().getName(), invocation);
                    // Marks the transaction inactive only after finishing it, so finishing still
                    // sees an active transaction.
                    this.finishTransaction(transactionContext, txCtx, callerTraceEntryMethod, ex);
                    txCtx.setActive(false);
                }
            } else if (ex != null) {
                // With no open transaction, an exception thrown by the method is still recorded as
                // a standalone error.
                TransactionMonitorService3.getTransactionMonitor().getErrorService().record(ErrorRecorder.createErrorInfo(ex, null));
            }
        } catch (Throwable e) {
            // The early return still runs the finally block, so exit calls, stats and thread
            // cleanup happen even when handling fails.
            handleInterceptorError(object, className, methodName, params, logger.isDebugEnabled(), txCtx, STRINGS[21], e, logger);
            return;
        } finally {
            // Cleanup runs for any exit that created the transaction or handled a caller trace
            // entry, regardless of whether the code above succeeded.
            if (createdTxn2 || capturingExit) {
                // reportExitCalls itself returns at once unless a caller trace entry, the created
                // flag and the transaction are all present.
                this.reportExitCalls(txCtx, callerTraceEntryMethod, createdTxn2, capturingExit);
                if (createdTxn2) {
                    TransactionMonitorService3.getTransactionMonitor().onTransactionEnd(capturingExit);
                }
                // After the tracker finishes the transaction, the thread context is put back to
                // the state saved in the transaction, and the restored caller trace entry is then
                // inspected.
                if (transactionContext != null && txCtx != null && createdTxn2) {
                    TransactionMonitorService3.getTransactionMonitor().getTransactionTracker().finishTransaction(txCtx);
                    transactionContext.restoreContext(txCtx.getSavedContext());
                    final TransactionContext4 currentCaller = transactionContext.getCallerTraceEntry();
                    if (null != currentCaller) {
                        HttpRequestData httpRequest = currentCaller.getHttpRequest();

                        // A request whose rollback is pending becomes the thread's entry point
                        // again and is detached from the caller, so the same request is not
                        // restored twice.
                        if (null != httpRequest && httpRequest.isRollbackPending()) {
                            // rollback the original http request
                            if (logger.isDebugEnabled()) {
                                logger.debug(STRINGS[19] + httpRequest + STRINGS[20] + txCtx + "");
                            }

                            transactionContext.setEntryPoint((TransactionContext2) httpRequest);
                            currentCaller.setHttpRequest((HttpRequestData) null);
                        }
                        // A restored caller that has already finished is removed from the thread.
                        if (currentCaller.isFinished()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(STRINGS[22] + currentCaller + STRINGS[20] + txCtx + "");
                            }

                            transactionContext.clearCallerTraceEntry();
                        }

                    }

                }

                // When this exit handled a caller trace entry that carries a request, the request
                // becomes the entry point again and the caller is marked inactive.
                if (null != callerTraceEntryMethod && callerTraceEntryMethod.getHttpRequest() != null && capturingExit) {

                    transactionContext.setEntryPoint((TransactionContext2) callerTraceEntryMethod.getHttpRequest());
                    transactionContext.setCallerActive(false);

                }

                // Stats go out here only when no snapshot was taken. The target is the transaction
                // if any, otherwise the caller trace entry when this exit handled it; for example,
                // with no transaction and bit 1 set, the caller's metrics are sent.
                if (txCtx == null || !txCtx.hasSnapshot()) {
                    final ExitCallFrame target = null != txCtx ? txCtx : capturingExit ? callerTraceEntryMethod : null;

                    if (null != target) {
                        TransactionStatsReporter.submit(target.getMetrics());
                    }
                }

                // Cleared last, after its request and metrics have been used above.
                if (capturingExit) {
                    transactionContext.clearCallerTraceEntry();
                }
            }
        }
    }

    /**
     * Called when marker bit 8 is set, before any transaction work in processExit.
     */
    private void clearTransactionState(TransactionContext3 transactionContext) {
        transactionContext.reset();
    }

    /**
     * Closes the transaction and hands its data on; the order matters because snapshot capture and
     * the summary read the user experience set earlier in this method, and the snapshot is
     * submitted only after collectSnapshot has decided on hotspot data.
     */
    private void finishTransaction(TransactionContext3 transactionContext, TransactionContext5 txCtx, TransactionContext4 callerExit, Throwable throwable) {
        final TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
        final ExitCallMonitor exitCallMonitor = transactionMonitor.getExitCallMonitor();
        final ConfigurationService configurationService = transactionContext.getConfigurationService();
        final BusinessTransaction2 bt = txCtx.getBusinessTransaction();
        // -1 stands for no business transaction and is passed on to captureSnapshot in that case.
        long startTime = -1;
        if (bt != null) {
            startTime = bt.getStartTime();
        }

        // Ending the snapshot, updating EUM data and closing happen under the transaction's lock,
        // the same lock markEntryError uses.
        synchronized (txCtx) {
            if (txCtx.hasSnapshot()) {
                final Snapshot snapshot = txCtx.getSnapshot();
                if (snapshot != null) {
                    snapshot.markEnded();
                }
                if (txCtx.getEumData() != null) {
                    txCtx.getEumData().update(snapshot.getData(), true);
                }
            }
            txCtx.setClosed(true);
        }

        // An exception thrown by the entry method is recorded as its own error besides closing the
        // transaction.
        if (throwable != null) {
            final ErrorRecord er = ErrorRecorder.createErrorInfo(throwable, null);
            transactionMonitor.getErrorService().record(er);
        }
        // The count returned by closing the registry is used as the EUM node count and in the
        // debug line below.
        int maxRegistryEntries = txCtx.getCallRegistry().close(txCtx, callerExit);
        // A user experience already set is kept; otherwise, for example, a transaction with a
        // stall message becomes STALL, and one without gets the threshold evaluator's verdict on
        // its run time against its business transaction.
        if (txCtx.getUserExperience() == null && bt != null) {
            // the ended transaction is judged: stalled, else by its time against its BT's thresholds
            txCtx.setUserExperience(txCtx.getStallMessage() != null ? RequestUserExperience.STALL : ThresholdResult
                    .toUserExperience(transactionMonitor.getThresholdEvaluator().compare(bt, txCtx.getRunTime()).getResult()));
        }
        // Runs after the user experience is set, since collectSnapshot treats any experience other
        // than NORMAL as a reason to keep hotspot data.
        AbstractEntryPointInterceptor.collectSnapshot(txCtx);

        // A snapshot can still be captured at the end when none was taken during the run but a
        // snapshot policy exists; an error then also flags the EUM data.
        if (!txCtx.hasSnapshot() && txCtx.getSnapshotPolicy() != null) {
            transactionMonitor.captureSnapshot(txCtx, startTime);
            if (txCtx.hasSnapshot()) {
                Snapshot snapshot = txCtx.getSnapshot();
                snapshot.attach(txCtx);
                if (throwable != null) {
                    EumDatabase db = txCtx.getEumData();
                    if (db != null) {
                        db.markError();
                    }
                }

            }
        }

        // EUM context and node count are applied only while EUM injection is active.
        if (EumConfigManager.getInstance().isInjectionActive()) {
            configurationService.applyEumContext(transactionContext.getEumBuilder());
            transactionContext.getEumBuilder().setNodeCount(maxRegistryEntries);
        }
        // A summary needs the service's summary switch on and the monitor's approval for this
        // transaction.
        if (configurationService.isSummaryEnabled()) {
            if (transactionMonitor.shouldSummarize(txCtx)) {
                txCtx.setSummary(TransactionSummary.create(txCtx, callerExit, bt));
            }
        }
        // Snapshots are prepared before they are submitted, whether they were taken during the run
        // or captured just above.
        if (txCtx.hasSnapshot()) {
            TransactionMonitorService3.getTransactionMonitor().prepareSnapshot(txCtx);
            TransactionMonitorService3.getTransactionMonitor().submitSnapshot(txCtx);
        }

        // Async exits are correlated only for JMS and .NET JMS entry points or async entry points;
        // the last exit point in the list supplies the reference id, exit type and matching
        // criteria.
        if (txCtx.hasAsyncExits() && (this.getEntryPointType() == TransactionEntryPointType.JMS || this.getEntryPointType() == TransactionEntryPointType.DOTNET_JMS || txCtx.isAsyncEntryPoint())) {
            final List lastExitPoints = txCtx.getExitPoints();

            ExitPointDescriptor lastExit = (ExitPointDescriptor) lastExitPoints.get(lastExitPoints.size() - 1);
            final String referenceId = lastExit.getReferenceId();
            final TransactionExitPointType exitType = lastExit.getExitPointType();
            final String encoding = lastExit.getMatchingCriteria();
            TransactionMonitorService3.getTransactionMonitor().getTransactionCorrelator().track(referenceId, lastExitPoints, exitType, encoding);

        }

        /*
         * Release the last exit call context of the transaction.
         */
        ExitCallContext2 txExitCallContext = txCtx.getExitCallContext();
        // The transaction's last exit call context is handed back to the exit call monitor.
        if (txExitCallContext != null) {
            exitCallMonitor.release(txExitCallContext);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[0] + txCtx.getDescription() + STRINGS[1] + maxRegistryEntries + "");
        }
    }

    /**
     * Reports the exit calls gathered on the caller trace entry against the transaction, then
     * clears that list so a later exit cannot report them again, and finally reports the caller's
     * pending exit calls.
     */
    private void reportExitCalls(TransactionContext5 txCtx, TransactionContext4 callerTraceEntryMethod, boolean createdTxn, boolean isExit) {
        if (callerTraceEntryMethod == null || !createdTxn || txCtx == null) {
            return;
        }

        /*
         * Report EXIT calls.
         */
        final List exitCallEntries = callerTraceEntryMethod.getExitCalls();
        // Entries without exit call info are skipped; a null list skips the loop but pending calls
        // are still reported.
        if (exitCallEntries != null) {
            for (Object exitCallEntry : exitCallEntries) {
                TransactionDetails exitInfo = ((ExitCallEntry) exitCallEntry).getExitCallInfo();
                if (exitInfo != null) {
                    AbstractExitCallMonitor.reportExitCall(txCtx, exitInfo);
                }
            }
            callerTraceEntryMethod.setExitCalls((List) null);
        }
        AbstractExitCallMonitor.reportPendingExitCalls(callerTraceEntryMethod);
    }

    public static void collectSnapshot(TransactionContext5 txCtx) {
        // The condition reads as (hotspots on and snapshot forced) or (no snapshot and any of:
        // collect always, diagnostic session, experience other than NORMAL, errors). For example,
        // hotspots on, snapshot not forced and a snapshot present leads to the reset path at the
        // end of this method.
        final boolean forcedSnapshot = txCtx.isForcedSnapshot();
        /*
         * Hotspot data is kept only for transactions that may need it;
         * otherwise it is reset.
         */
        if (DiagnosticMode.hotspotsEnabled && forcedSnapshot || !txCtx.hasSnapshot()
                && (DiagnosticMode.collectAlways || txCtx.isDiagnosticSession()
                || txCtx.getUserExperience() != RequestUserExperience.NORMAL || txCtx.hasErrors())) {
            final boolean tracingEnabled = logger.isTraceEnabled();
            final boolean debugEnabled = logger.isDebugEnabled();

            if (tracingEnabled) {
                logger.trace(STRINGS[34] + txCtx.getBusinessTransaction().getStartTime() + "");
            }

            // The thread's hotspot data is taken and cleared in one step; only initialized data is
            // added to the transaction and supplies the CPU time.
            final HotspotCollector hotspotCollector = AHotspotInterceptor.getAndClearCurrentThreadData();
            if (hotspotCollector != null && hotspotCollector.isInitialized()) {

                if (debugEnabled) {
                    if (txCtx.isDiagnosticSession()) {
                        logger.debug(STRINGS[38] + txCtx.getDescription() + "");
                    }
                }
                TransactionMonitorService3.getTransactionMonitor().addHotspotData(txCtx, hotspotCollector);
                AbstractEntryPointInterceptor.applyCpuTime(txCtx, hotspotCollector.getCpuTime());
            } else {
                if (debugEnabled) {
                    if (txCtx.isDiagnosticSession()) {
                        logger.debug(STRINGS[37] + txCtx.getDescription() + STRINGS[36] + STRINGS[33]);
                    }
                }
            }
            // Returning here keeps the reset below from running on the same thread data.
            return;
        }

        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[35] + txCtx.getBusinessTransaction().getStartTime() + "");
        }
        // When hotspot data is not kept, resetting the thread data still returns a CPU time, which
        // is applied the same way.
        AbstractEntryPointInterceptor.applyCpuTime(txCtx, AHotspotInterceptor.resetCurrentThreadData());
    }

    /**
     * Adds the measured CPU time to the business transaction stats.
     *
     * @param txCtx
     * @param cpuTime
     */
    private static void applyCpuTime(TransactionContext5 txCtx, int cpuTime) {
        // -1 means no measurement; otherwise, for example, a cpuTime of 12 adds 12 to the CPU time
        // metric and 1 to the sample count, when CPU time collection is enabled.
        if (DiagnosticMode.cpuTimeEnabled && cpuTime != -1) {
            txCtx.getBusinessTransaction().getMetrics().getCpuTime().addValue(cpuTime);
            txCtx.getBusinessTransaction().getMetrics().getCpuSampleCount().addValue(1L);

            if (logger.isTraceEnabled()) {
                logger.trace(STRINGS[39] + Integer.toString(cpuTime));
            }
        }
    }

    /**
     * Looked up from the entry point type on every call rather than cached, so the current handler
     * is always used.
     */
    protected InterceptorHandler getInterceptorHandler() {
        return TransactionMonitorService3.getEntryPointHandler(this.getEntryPointType()).getInterceptorHandler();
    }

    /**
     * Null entry points never match. processExit true asks whether the entry matches an existing
     * transaction, false whether a new one should be discovered; both go through the handler for
     * this entry point type.
     */
    protected boolean shouldProceed(TransactionContext2 newEntryPoint, int selector, boolean processExit) {
        if (newEntryPoint == null) {
            return false;
        }

        final InterceptorHandler cbt = this.getInterceptorHandler();
        if (processExit) {
            final EntryPointHandler handler = TransactionMonitorService3.getEntryPointHandler(this.getEntryPointType());
            return cbt.isTransactionMatched(newEntryPoint, selector, handler);
        } else {
            final EntryPointHandler handler = TransactionMonitorService3.getEntryPointHandler(this.getEntryPointType());
            return cbt.shouldDiscoverTransaction(newEntryPoint, selector, handler);
        }
    }

    /**
     * @param object
     * @param className
     * @param methodName
     * @param params
     * @return null if object is null
     */
    public TransactionContext2 createEntryPoint(TransactionContext3 transactionContext, Object object, String className, String methodName, Object[] params, boolean matchExitCall, int selector) {
        // No receiver object means no entry point, and each caller takes null as no match. Every
        // call runs createTransaction and onEntryPointCreated afresh, so overrides see several
        // calls per intercepted method.
        if (object == null) {
            return null;
        }

        final TransactionContext2 newEntryPoint = this.createTransaction(transactionContext, object, className, methodName, params, selector);
        this.onEntryPointCreated(newEntryPoint, transactionContext, object, className, methodName, params, matchExitCall);

        return newEntryPoint;
    }

    /**
     * Returns true only when every check passes; the paused and unregistered cases also count the
     * entry as skipped on the monitor.
     */
    protected boolean shouldProcess(TransactionContext4 callerTraceEntryMethod, Object object, String className, String methodName, Object[] params, int selector) {
        /*
         * Make sure agent is enabled
         */
        if (!this.isAgentEnabled()) {
            if (logger.isTraceEnabled()) {
                logger.trace(STRINGS[25]);
            }
            return false;
        }
        /*
         * If the monitor is paused, count and skip the entry.
         */
        if (TransactionMonitorService3.getTransactionMonitor().isPaused()) {
            TransactionMonitorService3.getTransactionMonitor().countSkippedEntry();
            if (logger.isTraceEnabled()) {
                logger.trace(STRINGS[29]);
            }
            return false;
        }

        /*
         * Only process if the agent is registered.
         */
        if (!this.isRegistered()) {
            TransactionMonitorService3.getTransactionMonitor().countSkippedEntry();
            if (logger.isTraceEnabled()) {
                logger.trace(STRINGS[32]);
            }
            return false;
        }

        // matchesInterceptedCall is consulted only while the handler for this entry point type is
        // enabled; with the handler disabled, the call passes this check without it.
        if (!this.isPolicyDisabled() && !this.matchesInterceptedCall(object, className, methodName, params)) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[27] + this.getEntryPointType() + STRINGS[28] + STRINGS[31]);
            }
            return false;
        }

        /*
         * If the call is suppressed, don't go further.
         */
        if (this.isSuppressed(callerTraceEntryMethod)) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[26]);
            }
            return false;
        }

        // Both selector filters default to false and share one debug message.
        if (this.shouldSkipEntry(selector)) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[30]);
            }
            return false;
        }

        if (this.shouldSkipExit(selector)) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[30]);
            }
            return false;
        }
        return true;
    }

    /**
     * Lets subclasses filter out an entry by its selector; false by default.
     *
     * @param selector the interception selector
     * @return
     */
    protected boolean shouldSkipEntry(int selector) {
        return false;
    }

    /**
     * A second selector filter for subclasses; false by default.
     *
     * @param selector the interception selector
     * @return
     */
    protected boolean shouldSkipExit(int selector) {
        return false;
    }

    /**
     * Whether the call passes the entry point policy of an enabled handler; subclasses restrict it (a servlet
     * request not tracked yet, a POJO call inside a running transaction...). Every call by default: otherwise no
     * entry point without its own check (EJB, Struts, Spring bean) could begin a transaction.
     *
     * @param object
     * @param className
     * @param methodName
     * @param params
     * @return
     */
    protected boolean matchesInterceptedCall(Object object, String className, String methodName, Object[] params) {
        return true;
    }

    /**
     * A missing monitor or configuration channel counts as disabled.
     */
    private boolean isAgentEnabled() {
        final TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
        if (agentContext != null) {
            final IConfigurationChannel channel = agentContext.getConfigurationChannel();
            if (channel != null) {
                return channel.isAgentEnabled();
            }
        }
        return false;
    }

    private boolean isRegistered() {
        return TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().isRegistered();
    }

    /**
     * Disabled means the entry point handler for this type reports itself not enabled.
     */
    protected boolean isPolicyDisabled() {
        return !TransactionMonitorService3.getEntryPointHandler(this.getEntryPointType()).isEnabled();
    }

    /**
     * A null caller trace entry is never suppressed.
     */
    private boolean isSuppressed(TransactionContext4 callerTraceEntryMethod) {
        return callerTraceEntryMethod != null && callerTraceEntryMethod.isSuppressed();
    }

    /**
     * The collector passed to startTransaction; subclasses can supply their own.
     */
    protected CallStackCollector getCallStackCollector() {
        return CallStackCollector.DEFAULT;
    }

    /**
     * Subclasses have to extend.
     *
     * @param object
     * @param className
     * @param methodName
     * @param params
     * @return
     */
    protected abstract TransactionContext2 createTransaction(TransactionContext3 transactionContext, Object object, String className, String methodName, Object[] params, int selector);

    /**
     * Subclasses that override can put in their own logic here.
     *
     * @param entryPoint
     * @param transactionContext
     * @param object
     * @param className
     * @param methodName
     * @param params
     */
    protected void onEntryPointCreated(TransactionContext2 entryPoint, TransactionContext3 transactionContext, Object object, String className, String methodName, Object[] params, boolean matchExitCall) {
        // no op.
    }

    /**
     * Must override this method to identify the type of this entry point.
     *
     * @return
     */
    public abstract TransactionEntryPointType getEntryPointType();

    /**
     * Binds the entry point to the thread context.
     *
     * @param transactionContext
     * @param className
     * @param newEntryPoint
     */
    protected void bindEntryPoint(TransactionContext3 transactionContext, String className, TransactionContext2 newEntryPoint) {
        // Entry points with no request object to bind (POJO, EJB, JMS, Spring) bind nothing
    }

    /**
     * Called at the exit of the entry that created the transaction, before the transaction is finished, with the
     * class name of the returned value and the thread's call data; nothing by default.
     */
    protected void onEndTracking(TransactionContext3 transactionContext, String returnType, TransactionContext2 entryPoint) {
    }

    /**
     * Expects the thread context to hold a transaction, which is true where processEntry calls it
     * after a match; failures while building the debug line are logged, not thrown.
     */
    private void logDebugState(TransactionContext3 transactionContext, String className, String methodName, boolean exit) {
        if (logger.isTraceEnabled()) {
            String threadName = ThreadUtils.describe(Thread.currentThread());
            logger.trace(STRINGS[8] + threadName);
        }
        BusinessTransaction2 businessTransaction = transactionContext.getTransaction().getBusinessTransaction();
        try {
            if (businessTransaction != null) {

                logger.debug(STRINGS[4] + businessTransaction + STRINGS[2] + className + "" + methodName + STRINGS[7] + STRINGS[3] + exit
                        + STRINGS[6] + transactionContext.getTransaction());
            }
        } catch (Exception e) {
            logger.debug(STRINGS[5], e);
        }
    }

    /**
     * Clears the pending exit call entry of the transaction and resets the
     * call graph of its snapshot.
     * 
     * @param txnCtx
     */
    protected void clearCallGraph(TransactionContext5 txnCtx) {
        // Nothing happens unless an exit call entry is pending; the snapshot's call graph is
        // cleared only together with that entry.
        if (txnCtx != null && txnCtx.getExitCallEntry() != null) {
            txnCtx.setExitCallEntry((ExitCallEntry) null);
            if (txnCtx.hasSnapshot()) {
                Snapshot snapshot = txnCtx.getSnapshot();
                if (snapshot != null) {
                    snapshot.clearCallGraph();
                }
            }
        }
    }

    @Override
    public int getPriority() {
        return 9900;
    }

    /**
     * Byte.valueOf returns the cached instance for every byte value, so boxing a marker does not
     * allocate.
     */
    public static Byte toByte(byte mark) {
        return Byte.valueOf(mark);
    }

    /**
     * The default ignores the selector and accepts only a caller trace entry without affinity;
     * processEntry purges any caller trace entry this rejects.
     */
    public boolean hasNoCallerState(TransactionContext4 callerTraceEntry, int selector) {
        return callerTraceEntry.getAffinity() == null;
    }

    /**
     * Only a one-character array gets an extra XOR with 0x72; arrays of any other length are
     * returned unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    /**
     * Each char is XORed with one of five keys chosen by its index modulo 5, so index 7 uses the
     * key for remainder 2, which is 22.
     */
    private static String decodeChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The string is interned, so equal decoded texts share one instance.
        return new String(chars).intern();
    }

}
