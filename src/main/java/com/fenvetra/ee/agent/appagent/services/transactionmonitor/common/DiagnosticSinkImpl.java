/*
 * Connects a named-transaction API to the agent's transaction monitor. The begin methods build or
 * look up a transaction context. They make it current or active, register it in the monitor's
 * registry, attach a call stack and add an entry to an ExpiringTransactionCache.
 * continueTransaction forks a new context off a registered one through a custom async exit call.
 * The end methods compute a status, record metrics, unregister the context and drop its cache
 * entry. Keys that some failed begins leave behind are kept in activeRequests so later continue or
 * end calls for them return false with an info log instead of a warning. The expected order is a
 * begin, then continue, detail or property calls, then an end or endWithError.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.TransactionKeys;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;

/**
 * Every step reaches the monitor through the static
 * TransactionMonitorService3.getTransactionMonitor() lookup, so nothing here holds a monitor
 * reference of its own. Instances share the static policy and exitCallHolder, but each has its own
 * activeRequests map, cache and skip flag.
 */
@Deprecated
public class DiagnosticSinkImpl
        implements DiagnosticSink {
    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Read once when the class initializes, so the monitor service must already exist by then.
     * Every context started or forked here is given this same policy object before it is
     * registered.
     */
    private static final TransactionPolicy policy = TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy();
    /**
     * Maps a correlation key to a name for begins that produced no context. continue and end look
     * it up to tell a known key from an unknown one. The end methods remove a key, and clear()
     * empties the map. The constructor arguments are passed through as they stand.
     */
    private final ActiveRequestMap<String, String> activeRequests = new BoundedCacheMap(5000, STRINGS[1], STRINGS[0]);
    /**
     * Static, so it is shared by all instances. continueTransaction fills it with the exit call it
     * captures, setExitCallDetail writes into that call, and endWithError removes it.
     */
    private static final ThreadLocalHolder<SnapshotExitCall> exitCallHolder = new ThreadLocalHolder();
    /**
     * Receives this sink as a back-reference. Begins add entries by name and key,
     * continueTransaction adds forked contexts, and the end paths remove them again.
     */
    private final ExpiringTransactionCache transactionCache;
    /**
     * Set to true when continueTransaction meets a remembered key that never got a context. While
     * it is true, setExitCallDetail and the property methods return false. A successful continue
     * sets it back to false.
     */
    private final ThreadLocalHolder<Boolean> skipExitCalls = new BooleanThreadLocalHolder();

    /**
     * Sets up the cache with the request-header map. The other constructor passes explicit
     * timeouts instead, and the timeout getters below read back whichever values the cache holds.
     */
    public DiagnosticSinkImpl(IConfigManager mConfig, EnvironmentInfo environmentInfo, Map<String, String> uniqueRequestHeaders) {
        this.transactionCache = new ExpiringTransactionCache(this, mConfig, environmentInfo, uniqueRequestHeaders);
    }

    public DiagnosticSinkImpl(IConfigManager mConfig, EnvironmentInfo environmentInfo, int transactionTimeout, int entryTimeout) {
        this.transactionCache = new ExpiringTransactionCache(this, mConfig, environmentInfo, transactionTimeout, entryTimeout);
    }

    @Override
    public int getEntryTimeout() {
        return this.transactionCache.getEntryTimeout();
    }

    @Override
    public int getTransactionTimeout() {
        return this.transactionCache.getTransactionTimeout();
    }

    /**
     * Resets all state this sink holds. Each holder clear sits in its own try, so a
     * ReflectionException2 from one does not stop the later steps. Exceptions that report
     * isSuppressed() are dropped without logging.
     */
    public void clear() {
        this.transactionCache.clear();
        this.activeRequests.clear();
        try {
            exitCallHolder.clearExitCalls();
        } catch (ReflectionException2 ef) {
            if (!ef.isSuppressed()) {
                logger.warn(STRINGS[25], (Throwable) ef);
            }
        }
        // ExitCallSupport's own exit-call state is cleared between the two holders, so it is reset
        // even when the first holder fails.
        ExitCallSupport.clearExitCalls();
        try {
            this.skipExitCalls.clearExitCalls();
        } catch (ReflectionException2 ef) {
            if (!ef.isSuppressed()) {
                logger.warn(STRINGS[24], (Throwable) ef);
            }
        }
    }

    /**
     * Does nothing; all setup happens in the constructors and static initializers.
     */
    public void onInit() {
    }

    /**
     * Defaults sticky to true, so the context is not cleared as current when it is later ended by
     * key with sticky set.
     */
    @Override
    public String beginTransaction(String transactionName, String requestId, boolean startAsyncTx) {
        return this.beginTransaction(transactionName, requestId, startAsyncTx, true);
    }

    /**
     * Returns transactionName on success and null when no context could be built. The context is
     * registered under requestId, while the cache entry uses transactionName.
     */
    @Override
    public String beginTransaction(String transactionName, String requestId, boolean startAsyncTx, boolean sticky) {
        TransactionContext5 transactionContext5 = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getTransactionContext(transactionName);
        // A context already registered under this name is ended first. startAsyncTx is passed as
        // endTransaction's sticky argument, so for an async begin the current transaction is left
        // in place.
        if (transactionContext5 != null) {
            logger.info(STRINGS[23]);
            this.endTransaction(transactionName, startAsyncTx);
        }
        // The true flag differs from the false that continueTransaction passes when building a
        // fork. When no context is built, only names with the table prefix are remembered, each
        // mapped to itself, so later end calls for them log at info level. Other names are just
        // warned about. Either way nothing is registered and null is returned.
        if ((transactionContext5 = ExitCallSupport.buildTransaction(transactionName, true)) == null) {
            if (transactionName.startsWith(STRINGS[21])) {
                this.activeRequests.put(transactionName, transactionName);
                logger.info(STRINGS[20]);
                return null;
            }
            logger.warn(STRINGS[22] + transactionName + "");
            return null;
        }
        transactionContext5.setSticky(sticky);
        // An async begin gets a hook and the async flag, and it becomes current and active only
        // while AgentFlags.flowCounter is nonzero. A synchronous begin is always made current and
        // activated.
        if (startAsyncTx) {
            transactionContext5.setAsyncHook(new AsyncTransactionHook(transactionContext5));
            transactionContext5.setAsync(true);
            if (AgentFlags.flowCounter != 0) {
                TransactionMonitorService3.getTransactionMonitor().setCurrentTransaction(transactionContext5);
                TransactionMonitorService3.getTransactionMonitor().activate(transactionContext5);
            }
        } else {
            TransactionMonitorService3.getTransactionMonitor().setCurrentTransaction(transactionContext5);
            TransactionMonitorService3.getTransactionMonitor().activate(transactionContext5);
        }
        // The policy is set before registration, so a lookup through the registry never sees a
        // context without one.
        transactionContext5.getEvaluator().setPolicy(policy);
        TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().register(transactionContext5, requestId);
        TransactionMonitorService3.getTransactionMonitor().attachCallStack(transactionContext5, CallStackCollector.DEFAULT_COLLECTOR);
        // Async contexts are tracked so that an endTransaction call with sticky set can remove
        // them from the tracker.
        if (startAsyncTx) {
            TransactionMonitorService3.getTransactionMonitor().getAsyncTracker().addTransaction(transactionContext5);
        }
        // The hotspot interceptor sees the start only while DiagnosticMode.enabled is set at this
        // moment.
        if (DiagnosticMode.enabled) {
            AHotspotInterceptor.startTransaction(transactionContext5);
        }
        // The name is passed as both cache key arguments. The final true marks a plain
        // transaction, against the false used by beginBusinessTransaction.
        this.transactionCache.addEntry(transactionName, transactionName, startAsyncTx, true);
        return transactionName;
    }

    @Override
    public String beginBusinessTransaction(String businessTransactionName, String bizTransactionCorrelationKey, boolean sticky) {
        // The counter is read once, here. Example: with flowCounter 0 and sticky true, the new
        // context is not activated, and if AgentFlags.flowEnabled is set the counter becomes 1 on
        // return. A second sticky begin would then be activated.
        int nextLevel = AgentFlags.flowCounter;
        TransactionContext5 transactionContext5 = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getTransactionContext(bizTransactionCorrelationKey);
        // A context already registered under the correlation key is ended first, using the
        // caller's sticky value.
        if (transactionContext5 != null) {
            logger.info(STRINGS[3]);
            this.endBusinessTransaction(bizTransactionCorrelationKey, sticky);
        }
        // With no entry point for the name, the key is remembered with the name and null is
        // returned. In that case the counter is not advanced.
        BusinessTransaction2 bizTx = ExitCallSupport.getEntryPoint(businessTransactionName);
        if (bizTx == null) {
            this.activeRequests.put(bizTransactionCorrelationKey, businessTransactionName);
            logger.warn(STRINGS[4] + businessTransactionName + STRINGS[6] + bizTransactionCorrelationKey + STRINGS[5]);
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[2] + bizTx + "");
        }
        // The context that startTransaction creates is taken back as the current transaction. It
        // is then given the policy, registered under the correlation key and given a call stack.
        TransactionMonitorService3.getTransactionMonitor().startTransaction(bizTx);
        TransactionContext5 transactionContext5New = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        transactionContext5New.getEvaluator().setPolicy(policy);
        TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().register(transactionContext5New, bizTransactionCorrelationKey);
        TransactionMonitorService3.getTransactionMonitor().attachCallStack(transactionContext5New, CallStackCollector.DEFAULT_COLLECTOR);
        // A sticky context is marked async and tracked, and it is then detached from this thread
        // as current. It is activated only if the counter sampled at entry was nonzero. A
        // non-sticky context stays current and is always activated.
        if (sticky) {
            transactionContext5New.setAsync(true);
            TransactionMonitorService3.getTransactionMonitor().getAsyncTracker().addTransaction(transactionContext5New);
            TransactionMonitorService3.getTransactionMonitor().clearCurrentTransaction();
            if (nextLevel != 0) {
                TransactionMonitorService3.getTransactionMonitor().activate(transactionContext5New);
            }
        } else {
            TransactionMonitorService3.getTransactionMonitor().activate(transactionContext5New);
        }
        if (DiagnosticMode.enabled) {
            AHotspotInterceptor.startTransaction(transactionContext5New);
        }
        // The final false marks a business transaction in the cache.
        this.transactionCache.addEntry(businessTransactionName, bizTransactionCorrelationKey, sticky, false);
        if (AgentFlags.flowEnabled) {
            AgentFlags.flowCounter = nextLevel + 1;
        }
        return bizTransactionCorrelationKey;
    }

    /**
     * Returns true only when a fork was built, registered and made current on this thread.
     */
    @Override
    public boolean continueTransaction(String correlationKey, String exitName, Map<String, String> snapshotProperties) {
        TransactionContext5 transactionContext = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getTransactionContext(correlationKey);
        // An unregistered key that activeRequests remembers turns on the skip flag, so detail and
        // property calls on this path return false. An unknown key is only warned about. Both
        // cases return false.
        if (transactionContext == null) {
            if (this.activeRequests.get(correlationKey) != null) {
                logger.info(STRINGS[15]);
                this.skipExitCalls.set(true);
                return false;
            }
            logger.warn(STRINGS[18] + correlationKey + STRINGS[13] + STRINGS[14]);
            return false;
        }
        // Any transaction already current here is closed through endWithError with no detail and
        // no throwable, so no error is recorded before the fork replaces it.
        if (TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction() != null) {
            logger.warn(STRINGS[16]);
            this.endWithError((String) null, (Throwable) null);
        }
        // The parent's snapshot is used only for the debug message when it is missing.
        Snapshot snapshot = this.snapshotOf(transactionContext);
        if (snapshot == null && logger.isDebugEnabled()) {
            logger.debug(STRINGS[17]);
        }
        // The exit call that getCorrelationHeader opens on the parent is captured into
        // exitCallHolder before endExitCall closes it. This lets setExitCallDetail still update
        // that call afterwards. The header then seeds the forked context.
        String correlationHeader = ExitCallSupport.getCorrelationHeader(transactionContext, exitName, TransactionExitPointType.CUSTOM_ASYNC);
        exitCallHolder.set(ExitCallSupport.getExitCall());
        ExitCallSupport.endExitCall(transactionContext, 0, TransactionExitPointType.CUSTOM_ASYNC, false);
        TransactionContext5 transactionContextFork = ExitCallSupport.buildTransaction(correlationHeader, false);
        // When no fork is built, false is returned with the captured exit call still held and the
        // skip flag unchanged.
        if (transactionContextFork == null) {
            return false;
        }
        // The fork is registered under the new header and keeps the parent's key in its
        // correlation header. It is made current before the properties are added, because
        // addSnapshotProperties returns false when there is no current transaction.
        TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().register(transactionContextFork, correlationHeader);
        transactionContextFork.setExitDetail(exitName);
        transactionContextFork.setCorrelationHeader(correlationKey);
        TransactionMonitorService3.getTransactionMonitor().setCurrentTransaction(transactionContextFork);
        transactionContextFork.getEvaluator().setPolicy(policy);
        TransactionMonitorService3.getTransactionMonitor().attachCallStack(transactionContextFork, CallStackCollector.DEFAULT_COLLECTOR);
        this.addSnapshotProperties(snapshotProperties);
        this.skipExitCalls.set(false);
        // finishTransaction removes this fork from the cache with removeTransaction when it is
        // closed through endWithError.
        this.transactionCache.addTransaction(transactionContextFork);
        return true;
    }

    /**
     * Returns false when the skip flag is set, the detail is null or there is no current
     * transaction. Otherwise the detail goes on the current context, and also on the captured exit
     * call if one is held.
     */
    @Override
    public boolean setExitCallDetail(String exitCallDetail) {
        if (this.isSkipped()) {
            return false;
        }
        if (exitCallDetail == null) {
            return false;
        }
        TransactionContext5 transactionContext5 = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (transactionContext5 == null) {
            return false;
        }
        transactionContext5.setExitDetail(exitCallDetail);
        SnapshotExitCall exitCall = exitCallHolder.get();
        if (exitCall != null) {
            exitCall.setDetailString(exitCallDetail);
        }
        return true;
    }

    private boolean isSkipped() {
        return this.skipExitCalls.get();
    }

    /**
     * The null-key check runs before the skip check. true means there was a current transaction,
     * even when it has no snapshot and the property is dropped.
     */
    @Override
    public boolean addSnapshotProperty(String key, String value) {
        if (key == null) {
            return false;
        }
        if (this.isSkipped()) {
            return false;
        }
        if (TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction() == null) {
            return false;
        }
        Snapshot snapshot = this.currentSnapshot();
        if (snapshot != null) {
            snapshot.addProperty(key, value);
        }
        return true;
    }

    /**
     * Returns false for a null or empty map, for a set skip flag or when there is no current
     * transaction. It returns true otherwise, even if no snapshot exists to receive the
     * properties.
     */
    @Override
    public boolean addSnapshotProperties(Map<String, String> snapshotProperties) {
        Iterator<String> iterator;
        if (snapshotProperties == null || snapshotProperties.isEmpty()) {
            return false;
        }
        if (this.isSkipped()) {
            return false;
        }
        if (TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction() == null) {
            return false;
        }
        Snapshot snapshot = this.currentSnapshot();
        boolean nextLevel = AgentFlags.flowCounter != 0;
        if (snapshot != null) {
            iterator = snapshotProperties.keySet().iterator();
            while (iterator.hasNext()) {
                String propName = iterator.next();
                snapshot.addProperty(propName, snapshotProperties.get(propName));
                if (nextLevel) break;
            }
        }
        return true;
    }

    /**
     * Returns null when this thread has no current transaction, and otherwise that context's
     * snapshot, which may itself be null.
     */
    private Snapshot currentSnapshot() {
        TransactionContext5 transactionContext5 = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (transactionContext5 == null) {
            return null;
        }
        return this.snapshotOf(transactionContext5);
    }

    private Snapshot snapshotOf(TransactionContext5 transactionContext5) {
        return transactionContext5.getSnapshot();
    }

    /**
     * Returns false with an info log when nothing is current. Otherwise it closes the current
     * transaction through finishTransaction and returns true.
     */
    @Override
    public boolean endWithError(String errorDetail, Throwable error) {
        TransactionContext5 transactionContext5 = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (transactionContext5 == null) {
            logger.info(STRINGS[19]);
            return false;
        }
        // With a throwable, one ErrorRecord is both sent to the error service and attached to the
        // context. With null nothing is recorded, as in the call from continueTransaction.
        if (error != null) {
            ErrorRecord errInfo = ErrorRecorder.createErrorInfo(error, errorDetail);
            TransactionMonitorService3.getTransactionMonitor().getErrorService().record(errInfo);
            transactionContext5.addError(errInfo);
        }
        // The finally block clears the current transaction and drops the captured exit call, even
        // if finishTransaction throws.
        try {
            this.finishTransaction(transactionContext5);
            return true;
        }
        finally {
            TransactionMonitorService3.getTransactionMonitor().clearCurrentTransaction();
            exitCallHolder.remove();
        }
    }

    /**
     * Locks on the context, the same lock the end methods take, so two closes of one context
     * cannot interleave. Only active contexts are processed.
     */
    public void finishTransaction(TransactionContext5 transactionContext5) {
        int nextLevel = AgentFlags.flowCounter;
        synchronized (transactionContext5) {
            finish:
            {
                if (transactionContext5.isActive()) {
                    // When the evaluator propagates errors and the parent is still registered
                    // under getParentId(), the child's errors are recorded again and added to the
                    // parent's error aggregator under the child's error key.
                    if (transactionContext5.getEvaluator().propagatesErrors()) {
                        TransactionContext5 parentTransaction = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getTransactionContext(transactionContext5.getParentId());
                        if (parentTransaction != null) {
                            for (ErrorRecord errInfo : transactionContext5.getErrors()) {
                                TransactionMonitorService3.getTransactionMonitor().getErrorService().record(errInfo);
                                String errKey = TransactionKeys.errorKey(transactionContext5);
                                parentTransaction.getEvaluator().getErrorAggregator().addError(errInfo, errKey);
                                if (nextLevel != 0) break;
                            }
                        }
                    }
                    // The status is computed from the caller trace entry but is used here only in
                    // the debug message. This path records no transaction or snapshot metrics and
                    // does not call cleanup(), unlike endTransaction.
                    TransactionContext4 txCtx = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
                    int transactionStatus = transactionContext5.getEvaluator().computeStatus(transactionContext5, txCtx);
                    TransactionMonitorService3.getTransactionMonitor().onTransactionEnd(transactionContext5);
                    TransactionMonitorService3.getTransactionMonitor().releaseTransaction(transactionContext5);
                    TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().unregister(transactionContext5);
                    transactionContext5.setInProgress(false);
                    // Matches the addTransaction call made for forks in continueTransaction.
                    this.transactionCache.removeTransaction(transactionContext5);
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[30] + transactionContext5.getDescription() + STRINGS[29] + Thread.currentThread() + STRINGS[27] + transactionStatus);
                    }
                    if (nextLevel == 0) break finish;
                }
                logger.info(STRINGS[26] + transactionContext5.getDescription() + STRINGS[28]);
            }
        }
    }

    /**
     * Delegates with no business name and no throwable, so no error is recorded.
     */
    @Override
    public boolean endTransaction(String correlationKey, boolean sticky) {
        return this.endTransaction(correlationKey, sticky, null, null);
    }

    /**
     * Returns false for an unknown key and true for any registered key, whether or not its context
     * was still active.
     */
    @Override
    public boolean endTransaction(String correlationKey, boolean sticky, String bizTransactionName, Throwable t) {
        TransactionContext5 transactionContext5 = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getTransactionContext(correlationKey);
        // A remembered key is removed on its first end, so a second end for it falls through to
        // the plain info log.
        if (transactionContext5 == null) {
            if (this.activeRequests.get(correlationKey) != null) {
                logger.info(STRINGS[11]);
                this.activeRequests.remove(correlationKey);
                return false;
            }
            logger.info(STRINGS[8] + correlationKey + STRINGS[13] + STRINGS[7]);
            return false;
        }
        // The throwable is recorded with the error service, with bizTransactionName as the detail,
        // but is not added to the context's own errors.
        if (t != null) {
            ErrorRecord errInfo = ErrorRecorder.createErrorInfo(t, bizTransactionName);
            TransactionMonitorService3.getTransactionMonitor().getErrorService().record(errInfo);
        }
        // The finally block clears this thread's current transaction only when sticky is false,
        // and it does so even if a step inside throws.
        synchronized (transactionContext5) {
            try {
                if (transactionContext5.isActive()) {
                    TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
                    // Sticky contexts were added to the async tracker when they began, so they are
                    // removed from it here.
                    if (sticky) {
                        TransactionMonitorService3.getTransactionMonitor().getAsyncTracker().removeTransaction(transactionContext5);
                    }
                    TransactionEndHandler.beforeEnd(transactionContext5);
                    // A call stack is attached only when the error collection is non-null and no
                    // stack exists yet, using the context's own collector. With errors null the
                    // step is skipped. With errors present and a stack already attached it is also
                    // skipped.
                    if (!(transactionContext5.getErrors() == null || transactionContext5.hasCallStack())) {
                        TransactionMonitorService3.getTransactionMonitor().attachCallStack(transactionContext5, transactionContext5.getCallStackCollector());
                    }
                    TransactionContext4 txCtx = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
                    int transactionStatus = 0;
                    // A monitored context gets a status computed from the caller trace entry, and
                    // metrics are recorded for it further down. An unmonitored one has its base
                    // status applied and its user experience forced to NORMAL, and no metrics are
                    // recorded.
                    if (transactionContext5.isMonitored()) {
                        transactionStatus = transactionContext5.getEvaluator().computeStatus(transactionContext5, txCtx);
                    } else {
                        transactionContext5.getEvaluator().applyStatus(transactionStatus = transactionContext5.getEvaluator().computeBaseStatus(transactionContext5));
                        transactionContext5.setUserExperience(RequestUserExperience.NORMAL);
                    }
                    // The end listeners run before the release, and metrics are recorded after it.
                    // The context is then unregistered, marked not in progress, cleaned up, and
                    // its cache entry removed by key.
                    TransactionMonitorService3.getTransactionMonitor().onTransactionEnd(transactionContext5);
                    agentContext.releaseTransaction(transactionContext5);
                    if (transactionContext5.isMonitored()) {
                        TransactionMonitorService3.getTransactionMonitor().getTransactionMetrics().record(transactionStatus, transactionContext5);
                        TransactionMonitorService3.getTransactionMonitor().getSnapshotMetrics().record(transactionStatus, transactionContext5);
                    }
                    TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().unregister(transactionContext5);
                    transactionContext5.setInProgress(false);
                    transactionContext5.cleanup();
                    this.transactionCache.removeEntry(correlationKey);
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[12] + transactionContext5 + STRINGS[10] + transactionStatus);
                    }
                } else {
                    logger.info(STRINGS[9]);
                }
            }
            finally {
                if (!sticky) {
                    TransactionMonitorService3.getTransactionMonitor().clearCurrentTransaction();
                }
            }
        }
        return true;
    }

    /**
     * Repeats endTransaction's steps for a business transaction, except that it has no throwable
     * to record.
     */
    @Override
    public boolean endBusinessTransaction(String correlationKey, boolean sticky) {
        TransactionContext5 transactionContext = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getTransactionContext(correlationKey);
        if (transactionContext == null) {
            if (this.activeRequests.get(correlationKey) != null) {
                logger.info(STRINGS[11]);
                this.activeRequests.remove(correlationKey);
                return false;
            }
            logger.info(STRINGS[8] + correlationKey + STRINGS[13] + STRINGS[7]);
            return false;
        }
        synchronized (transactionContext) {
            try {
                if (transactionContext.isActive()) {
                    TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
                    if (sticky) {
                        TransactionMonitorService3.getTransactionMonitor().getAsyncTracker().removeTransaction(transactionContext);
                    }
                    TransactionEndHandler.beforeEnd(transactionContext);
                    if (!(transactionContext.getErrors() == null || transactionContext.hasCallStack())) {
                        TransactionMonitorService3.getTransactionMonitor().attachCallStack(transactionContext, transactionContext.getCallStackCollector());
                    }
                    TransactionContext4 txCtx = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
                    int transactionStatus = 0;
                    if (transactionContext.isMonitored()) {
                        transactionStatus = transactionContext.getEvaluator().computeStatus(transactionContext, txCtx);
                    } else {
                        transactionContext.getEvaluator().applyStatus(transactionStatus = transactionContext.getEvaluator().computeBaseStatus(transactionContext));
                        transactionContext.setUserExperience(RequestUserExperience.NORMAL);
                    }
                    TransactionMonitorService3.getTransactionMonitor().onTransactionEnd(transactionContext);
                    agentContext.releaseTransaction(transactionContext);
                    if (transactionContext.isMonitored()) {
                        TransactionMonitorService3.getTransactionMonitor().getTransactionMetrics().record(transactionStatus, transactionContext);
                        TransactionMonitorService3.getTransactionMonitor().getSnapshotMetrics().record(transactionStatus, transactionContext);
                    }
                    TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().unregister(transactionContext);
                    transactionContext.setInProgress(false);
                    transactionContext.cleanup();
                    this.transactionCache.removeEntry(correlationKey);
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[12] + transactionContext + STRINGS[10] + transactionStatus);
                    }
                } else {
                    logger.info(STRINGS[9]);
                }
            }
            finally {
                if (!sticky) {
                    TransactionMonitorService3.getTransactionMonitor().clearCurrentTransaction();
                }
            }
        }
        return true;
    }

    /**
     * Removes only the cache entry; the registry and the context are left untouched.
     */
    public void removeEntry(String correlationKey) {
        this.transactionCache.removeEntry(correlationKey);
    }

    /**
     * Empty and multi-character inputs come back unchanged. A single character is XORed with 0x63
     * first, and then decode applies its own key to it.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x63;
        }
        return chars;
    }

    // XOR-decodes a string table entry with a repeating five-value key
    private static String decode(char[] chars) {
        // The key cycles through five values by position. For example, index 7 gives 7 % 5 = 2, so
        // that character is XORed with 26. The array is changed in place, and the result is
        // interned so equal entries share one String.
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
}
