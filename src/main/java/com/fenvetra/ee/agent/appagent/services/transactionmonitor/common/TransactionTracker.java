/*
 * Tracks business transactions across their lifetime. The start calls create or resolve a
 * TransactionContext5, make it the thread's current or active transaction, store it in
 * transactionMap under its key and register that key with a TransactionCacheCleaner. The end calls
 * look the context up again, complete and detach it while holding a lock on the context, then
 * remove it from the map and from the cleaner. Keys whose start was skipped are kept in
 * pendingErrors, so the matching end or async call is recognised without a missing-transaction
 * warning. Async children are built from a parent by copying its exit path and appending a
 * correlation descriptor. Two per-thread values, the suppressed flag and the current exit call,
 * are shared by the snapshot methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiEventSink;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every transaction started here gets the same defaultPolicy, and all log and key text comes from
 * the strings table by index.
 */
public class TransactionTracker implements TransactionMonitorApi {

    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * This is read from the monitor service singleton when the class loads, so that service must
     * already exist before TransactionTracker is first touched. Each start path installs this one
     * policy on the new context's evaluator.
     */
    private static final TransactionPolicy defaultPolicy = TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy();
    /**
     * Holds keys whose transaction was skipped or could not be resolved at start. The end paths
     * remove the key and return false quietly, and startAsyncTransaction uses it to decide whether
     * to suppress the thread.
     */
    private final ActiveRequestMap<TransactionKey, String> pendingErrors;
    /**
     * Per-thread flag. startAsyncTransaction sets it when the parent was skipped and clears it on
     * success; while it is set, setExitDetail and the addSnapshotProperty methods do nothing and
     * return false.
     */
    private final ThreadLocalHolder<Boolean> suppressed;
    /**
     * Keeps each registered key or activity for the timeout cleaner and supplies the active and
     * pending counts. Entries added with putEntry are removed with removeEntry, and those added
     * with addActivity are removed with removeActivity.
     */
    private final TransactionCacheCleaner dispatcher;
    /**
     * Only finishTransaction increments this, so the end-by-key paths do not change
     * getCompletedCount.
     */
    private final java.util.concurrent.atomic.AtomicInteger completed = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * The thread's current SnapshotExitCall, whose detail string setExitDetail updates.
     * endTransactionWithError removes it for the calling thread, and reset clears it for all
     * threads.
     */
    private static final ThreadLocalHolder<SnapshotExitCall> currentExitCall;
    /**
     * Maps a key such as an ExitCallContext2 or a TransactionHandle to its live context. getById
     * in finishTransaction looks parents up by id.
     */
    private final TransactionMap transactionMap;
    private final TransactionMonitor transactionStore;
    /**
     * Resolves transaction names to contexts and decides which exit paths are excluded from
     * tracking.
     */
    private final NameResolver transactionLookup;
    /**
     * Turns a correlation string into a Long id. A null result makes startAsyncTransaction refuse
     * to start the child.
     */
    private final CorrelationCache correlationIds;
    /**
     * Message fragments and configuration keys, built once at class load and read by fixed index.
     * Indexes 26 and 27 are map keys for the two timeouts, and 9, 10 and 19 are passed to the
     * bounded collections.
     */
    private static final String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    static {
        // Created in the static block so it exists before any instance runs reset or
        // endTransactionWithError.
        currentExitCall = new ThreadLocalHolder();
    }


    /**
     * Reads the two timeouts from the map under the keys at strings[26] and strings[27], with 30
     * and 300 given to StringUtils.parseInt as defaults, then delegates to the next constructor.
     */
    public TransactionTracker(IConfigManager manager, EnvironmentInfo environmentInfo, Map<String, String> map, TransactionMap transactionMap, ConfigurationProvider configurationProvider) {
        this(manager, environmentInfo, StringUtils.parseInt(map.get(strings[26]), 30), StringUtils.parseInt(map.get(strings[27]), 300), transactionMap, configurationProvider);
    }

    /**
     * Takes the transaction store from the monitor service singleton and its correlation cache
     * from that store. The resolver is always a new DefaultNameResolver.
     */
    public TransactionTracker(IConfigManager manager, EnvironmentInfo environmentInfo, int entryTimeout, int activityTimeout, TransactionMap transactionMap, ConfigurationProvider configurationProvider) {
        this.suppressed = new BooleanThreadLocalHolder();
        this.dispatcher = new TransactionCacheCleaner(this, manager, environmentInfo, entryTimeout, activityTimeout);
        this.pendingErrors = new BoundedCacheMap(4, 2000, strings[9], strings[10]);
        this.transactionMap = transactionMap;
        this.transactionStore = TransactionMonitorService3.getTransactionMonitor();
        this.transactionLookup = new DefaultNameResolver();
        this.correlationIds = this.transactionStore.getCorrelationCache();
    }

    /**
     * Takes every collaborator as an argument and passes the store to the cleaner and the pending
     * map, so no service singleton is read here apart from the static defaultPolicy.
     */
    public TransactionTracker(IConfigManager manager, EnvironmentInfo environmentInfo, int entryTimeout, int activityTimeout, TransactionMonitor transactionStore, TransactionMap transactionMap, NameResolver transactionLookup, CorrelationCache correlationIds) {
        this.suppressed = new BooleanThreadLocalHolder();
        this.dispatcher = new TransactionCacheCleaner(this, manager, environmentInfo, entryTimeout, activityTimeout, transactionStore);
        this.pendingErrors = new BoundedCacheMap(4, 2000, strings[9], strings[10], transactionStore);
        this.transactionMap = transactionMap;
        this.transactionStore = transactionStore;
        this.transactionLookup = transactionLookup;
        this.correlationIds = correlationIds;
    }

    /**
     * Forwards a key/value pair to the cleaner as a property change, with null as the first
     * argument.
     */
    public void addDetail(String key, String value) {
        this.dispatcher.servicePropertyChanged(null, key, value);
    }

    /**
     * Uses the caller trace entry the store reports right now as the token restored after a
     * synchronous end.
     */
    public boolean endTransaction(TransactionKey key, boolean async) {
        return endTransactionWithToken(key, async, this.transactionStore.getCallerTraceEntry());
    }

    /**
     * Returns false when no context exists for the key, and true otherwise, even when the context
     * was already inactive. For a synchronous end the finally block always restores the thread
     * context to token, whatever happened inside.
     */
    public boolean endTransactionWithToken(TransactionKey key, boolean async, TransactionContext4 token) {
        boolean valid = true;
        TransactionContext5 ctx = this.transactionMap.get(key);
        if (ctx == null) {
            // Clears the thread's JDBC and RMI tracking state even when no transaction is found,
            // so none of it carries into the next transaction on this thread.
            flushCaches();
            // A key recorded as skipped at start is consumed here and the call returns false
            // without the info log.
            if (this.pendingErrors.remove(key) != null) {
                valid = false;
            } else {
                LOG.info(strings[33]
                        + key
                        + strings[6]
                        + strings[32]);
                valid = false;
            }
        } else {
            // finishTransaction and endTransactionFull lock the same context object, so a context
            // is completed only once: the first caller sets it inactive and later callers take the
            // else branch.
            synchronized (ctx) {
                try {
                    if (ctx.isActive()) {
                        // Async starts registered the context with the async tracker, so an async
                        // end must take it out again.
                        if (async) {
                            this.transactionStore.getAsyncTracker().removeTransaction(ctx);
                        }

                        TransactionContext4 agentContext = this.transactionStore.getCallerTraceEntry();
                        // complete returns a count that is only used in the debug log below. In
                        // this method the snapshot is collected after complete, while
                        // endTransactionFull collects it first.
                        int refCount = ctx.getEvaluator().complete(ctx, agentContext);
                        AbstractEntryPointInterceptor.collectSnapshot(ctx);
                        
                        // Errors are reported here only if nothing has already marked them
                        // handled, which keeps them from being reported twice.
                        if (ctx.getErrors() != null) {
                            if (!ctx.isErrorHandled()) {
                                this.transactionStore.reportErrors(ctx, ctx.getBusinessTransaction().getId());
                            }
                        }
                        
                        TransactionMonitorService3.getTransactionMonitor().onTransactionEnd(ctx);
                        this.transactionStore.detach(ctx);
                        // Only the last exit point is considered. It is passed to the correlator
                        // only when it is JMS and its display name contains strings[35].
                        List<ExitPointDescriptor> path = ctx.getExitPoints();
                        if (path != null) {
                            if (path.size() != 0) {
                                ExitPointDescriptor exitPoint = path.get(path.size() - 1);
                                String exitPointName = exitPoint.getDisplayName();
                                TransactionExitPointType exitPointType = exitPoint.getExitPointType();
                                if (exitPointName.contains(strings[35])) {
                                    if (exitPointType == TransactionExitPointType.JMS) {
                                        this.transactionStore.getTransactionCorrelator().track(exitPointName, path, exitPointType);
                                    }
                                }
                            }
                        }
                        
                        // Removing the context from the map before setActive(false) means a later
                        // end call for the same key finds no context and returns false.
                        this.transactionMap.remove(ctx);
                        ctx.setActive(false);
                        // Drops the key from the cleaner so its timeout no longer applies to a
                        // transaction that has ended.
                        this.dispatcher.removeEntry(key);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(strings[36] + ctx + strings[23]
                                    + refCount);
                        }
                        // For an async child whose snippet still has pending async work, this only
                        // produces a debug message with the async config. It does not change any
                        // state.
                        if (ctx.isAsyncChild()) {
                            ExitCallContext2 snippet = ctx.getSnippet();
                            if (snippet != null) {
                                if (snippet.isAsyncEnabled() && this.transactionStore.getAsyncTracker().countPending(snippet) > 0L) {
                                    if (LOG.isDebugEnabled()) {
                                        AsyncTransactionConfig asyncOptions = snippet.getAsyncTransactionConfig();
                                        if (asyncOptions != null) {
                                            LOG.debug(String
                                                    .format(strings[34],
                                                            new Object[]{ctx
                                                                .getBusinessTransaction()
                                                                .getName(),
                                                                asyncOptions}));
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        LOG.info(strings[37]);
                    }
                } finally {
                    // Async ends run away from the thread that started the transaction, so only a
                    // synchronous end restores the caller's thread context.
                    if (!async) {
                        this.transactionStore.getThreadContext().restoreContext(token);
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Both counts come from the cleaner, so they reflect what it currently tracks, not the
     * transactionMap.
     */
    public int getActiveCount() {
        return this.dispatcher.getActiveCount();
    }

    public int getCompletedCount() {
        return this.completed.get();
    }

    public int getPendingCount() {
        return this.dispatcher.getPendingCount();
    }

    /**
     * Clears the cleaner, the pending keys and both thread locals for all threads. A
     * ReflectionException2 from clearAll is logged unless its own isSuppressed says not to, and
     * reset carries on either way.
     */
    public void reset() {
        this.dispatcher.clearCaches();
        this.pendingErrors.clear();
        try {
            currentExitCall.clearAll();
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                LOG.warn(strings[11], e);
            }
        }
        ExitCallSupport.clearExitCalls();
        try {
            this.suppressed.clearAll();
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                LOG.warn(strings[12], e);
            }
        }
    }

    /**
     * Does nothing; no idle work is needed.
     */
    public void onIdle() {
    }

    /**
     * Returns the same exitCall on success and null when the entry is skipped or excluded. If a
     * transaction is already open under this key, it is ended first, so one key never holds two
     * contexts.
     */
    public ExitCallContext2 startTransaction(ExitCallContext2 exitCall, boolean timerOnly) {
        int flag = AgentFlags.mode;
        if (this.transactionMap.get(exitCall) != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[44]);
            }
            endTransaction((TransactionKey) exitCall, timerOnly);
        }

        // The NONE sentinel is counted as skipped and recorded in pendingErrors, so the matching
        // end call returns false without a warning.
        if (exitCall == ExitCallContext2.NONE) {
            this.transactionStore.countSkippedEntry();
            this.pendingErrors.put(exitCall, "");
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[46]);
            }
            return null;
        }

        // Excluded exit paths return null without touching pendingErrors, so a later end for them
        // takes the not-found logging path.
        if (this.transactionLookup.isExcluded(exitCall.getExitPath())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[45]
                        + CollectionUtils2.toDisplayString(exitCall.getExitPath()));
            }
            return null;
        }

        // The business transaction is looked up from the snippet's transaction id and exit path,
        // and the new context is built around it.
        TransactionContext5 result = ExitCallSupport.newTransaction(exitCall,
                this.transactionStore.findBusinessTransaction(exitCall.getTransactionId(), exitCall.getExitPath()));

        result.setRequestId(exitCall.getRequestId());
        // A timerOnly start gets an AsyncTransactionState and the async flag, and it becomes the
        // thread's current and active transaction only when AgentFlags.mode is non-zero. A normal
        // start always becomes current and active.
        if (timerOnly) {
            result.setTransactionState(new AsyncTransactionState(result));
            result.setAsync(true);
            if (flag != 0) {
                this.transactionStore.setCurrentTransaction(result);
                this.transactionStore.activate(result);
            }
        } else {
            this.transactionStore.setCurrentTransaction(result);
            this.transactionStore.activate(result);
        }
        result.getEvaluator().setPolicy(defaultPolicy);

        // The context must be in the map before the cleaner entry is added, because the end paths
        // look it up by the same key.
        this.transactionMap.put(exitCall, result);

        // Attaches the call stack at ENTRY, so stack collection for the transaction starts here.
        this.transactionStore.attachCallStack(result, CallStackCollector.ENTRY);
        if (timerOnly) {
            this.transactionStore.getAsyncTracker().addTransaction(result);
        }
        if (DiagnosticMode.enabled) {
            AHotspotInterceptor.startTransaction(result);
        }

        // Registered with putEntry (third argument true), so the end path must call removeEntry
        // with the same key.
        this.dispatcher.putEntry(exitCall, timerOnly, true);
        return exitCall;
    }

    /**
     * The key is a TransactionHandle with the second argument true, the same kind
     * endNamedTransaction builds, so the two calls pair up by name.
     */
    public String beginTransaction(String name, String uri, boolean timerOnly) {
        return continueTransaction(name, timerOnly, new TransactionHandle(name, true));
    }

    /**
     * Returns the name on success and null if the name resolves to no context. Unlike
     * startTransaction, the context is stored under its own snippet rather than under the key
     * argument.
     */
    public String continueTransaction(String name, boolean timerOnly, TransactionKey key) {
        int flag = AgentFlags.mode;
        // An open transaction under the same key is ended before the new one starts.
        if (this.transactionMap.get(key) != null) {
            LOG.info(strings[28]);
            endTransaction(key, timerOnly);
        }

        TransactionContext5 ctx = this.transactionLookup.resolve(name);

        if (ctx == null) {
            // Names that start with strings[29] are treated as expected skips: they are recorded
            // as pending and counted, and only an info line is logged. Any other unresolved name
            // produces a warning and is not recorded.
            if (name.startsWith(strings[29])) {
                this.pendingErrors.put(key, name);
                this.transactionStore.countSkippedEntry();
                LOG.info(strings[30]);
            } else {
                LOG.warn(strings[31] + name + "");
            }
            return null;
        }

        // Same activation rule as startTransaction: a timerOnly start becomes current and active
        // only when AgentFlags.mode is non-zero.
        if (timerOnly) {
            ctx.setTransactionState(new AsyncTransactionState(ctx));
            ctx.setAsync(true);
            if (flag != 0) {
                this.transactionStore.setCurrentTransaction(ctx);
                this.transactionStore.activate(ctx);
            }
        } else {
            this.transactionStore.setCurrentTransaction(ctx);
            this.transactionStore.activate(ctx);
        }

        ctx.getEvaluator().setPolicy(defaultPolicy);

        this.transactionMap.put(ctx.getSnippet(), ctx);

        this.transactionStore.attachCallStack(ctx, CallStackCollector.ENTRY);
        if (timerOnly) {
            this.transactionStore.getAsyncTracker().addTransaction(ctx);
        }
        if (DiagnosticMode.enabled) {
            AHotspotInterceptor.startTransaction(ctx);
        }

        // The last exit point goes to the correlator when the context is marked correlated or the
        // exit is JMS. This passes one more argument, the reference id, than the end-path call.
        List<ExitPointDescriptor> path = ctx.getExitPoints();
        if (path != null) {
            if (path.size() != 0) {
                ExitPointDescriptor exitPoint = path.get(path.size() - 1);
                String exitPointName = exitPoint.getDisplayName();
                TransactionExitPointType exitPointType = exitPoint.getExitPointType();
                String externalId = exitPoint.getReferenceId();
                if (ctx.isCorrelated() || exitPointType.equals(TransactionExitPointType.JMS)) {
                    this.transactionStore.getTransactionCorrelator().track(exitPointName, path, exitPointType, externalId);
                }
            }
        }

        // Registered under the snippet key, which must match the key the caller later ends with,
        // or the entry stays until the cleaner times it out.
        this.dispatcher.putEntry(ctx.getSnippet(), timerOnly, true);
        return name;
    }

    /**
     * The key is a TransactionHandle with the second argument false. This is the form
     * endTransactionByName and endNamedTransactionWithError build, so an existing join under this
     * name is ended through that path first.
     */
    public String joinTransaction(String id, String name, boolean async) {
        int flag = AgentFlags.mode;
        TransactionHandle key = new TransactionHandle(name, false);
        if (this.transactionMap.get(key) != null) {
            LOG.info(strings[42]);
            endTransactionByName(name, async);
        }

        // An unknown entry-point id records the key as pending, so the matching end returns false
        // quietly, and the method returns null.
        BusinessTransaction2 bt = ExitCallSupport.getEntryPoint(id);
        if (bt == null) {
            this.pendingErrors.put(key, id);
            LOG.warn(strings[41] + id
                    + strings[39] + key
                    + strings[43]);
            return null;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[40] + bt + "");
        }

        // The store starts the transaction and makes it current, and the next line reads that
        // current transaction back. The two calls must stay together on the same thread.
        this.transactionStore.startTransaction(bt);
        TransactionContext5 ctx = this.transactionStore.getCurrentTransaction();
        ctx.getEvaluator().setPolicy(defaultPolicy);

        // A new snippet named after the key is attached to the context, and it becomes the map and
        // cleaner key.
        ExitCallContext2 snippet = new ExitCallContext2(ctx, false, false, key.getName());
        ctx.setSnippet(snippet);

        this.transactionMap.put(ctx.getSnippet(), ctx);

        this.transactionStore.attachCallStack(ctx, CallStackCollector.ENTRY);
        // An async join leaves the thread with no current transaction and is activated only when
        // AgentFlags.mode is non-zero. A synchronous join is always activated.
        if (async) {
            ctx.setAsync(true);
            this.transactionStore.getAsyncTracker().addTransaction(ctx);
            this.transactionStore.clearCurrentTransaction();
            if (flag != 0) {
                this.transactionStore.activate(ctx);
            }
        } else {
            this.transactionStore.activate(ctx);
        }
        if (DiagnosticMode.enabled) {
            AHotspotInterceptor.startTransaction(ctx);
        }

        // The third argument is false here, while the begin paths pass true.
        this.dispatcher.putEntry(snippet, async, false);
        return name;
    }

    /**
     * Starts a child transaction on this thread, correlated to the parent found under key. It
     * returns false when the parent is missing, has id 0, or the correlation string maps to no id.
     */
    public boolean startAsyncTransaction(TransactionKey key, String correlation, Map<String, String> correlationProperties) {
        TransactionContext5 parentTransaction = this.transactionMap.get(key);
        if (parentTransaction == null) {
            // A skipped parent turns on the thread's suppressed flag, so later snapshot and detail
            // calls on this thread are ignored until a successful start clears it.
            if (this.pendingErrors.get(key) != null) {
                LOG.info(strings[1]);
                this.suppressed.set(true);
                return false;
            }

            LOG.warn(strings[3] + key + strings[6] + strings[8]);
            return false;
        }

        // A transaction still current on this thread is ended without an error before the child
        // replaces it.
        if (this.transactionStore.getCurrentTransaction() != null) {
            LOG.warn(strings[4]);
            endTransactionWithError((String) null, (Throwable) null);
        }

        long parentTransactionID = parentTransaction.getBusinessTransaction().getId();
        Long correlationID = this.correlationIds.lookup(correlation);

        // An id of 0 means the parent has no business transaction to correlate with, so the child
        // is counted as skipped.
        if ((parentTransactionID == 0L) || (correlationID == null)) {
            this.transactionStore.countSkippedEntry();
            LOG.warn(strings[7]);
            return false;
        }

        // The exit path is copied into a new list so that appending the correlation descriptor
        // below does not change the parent's list.
        ExitCallContext2 snippet = createSnapshot(parentTransaction, true);
        addCorrelation(parentTransaction, correlationID, snippet);

        BusinessTransaction2 bt = this.transactionStore.findBusinessTransaction(parentTransactionID, snippet.getExitPath());
        TransactionContext5 ctx = new ChildTransaction(bt);
        ctx.setSnippet(snippet);
        ctx.setAsyncChild(true);
        ctx.setExitDetail(snippet.getDetail());
        ctx.setExitPoints(snippet.getExitPath());
        ctx.setAsync(snippet.isAsync());

        // The child becomes current before addSnapshotProperties runs, because that method returns
        // false when there is no current transaction.
        this.transactionStore.setCurrentTransaction(ctx);

        this.transactionMap.put(snippet, ctx);

        ctx.getEvaluator().setPolicy(defaultPolicy);

        this.transactionStore.attachCallStack(ctx, CallStackCollector.ENTRY);

        addSnapshotProperties(correlationProperties);
        this.suppressed.set(false);
        // Tracked with addActivity, so it is released by finishTransaction through removeActivity
        // rather than by removeEntry.
        this.dispatcher.addActivity(ctx);
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[0]
                    + correlation + strings[2]
                    + correlationProperties + strings[5]
                    + parentTransaction.getSnippet().getGuid() + "");
        }
        return true;
    }

    /**
     * Uses a TransactionHandle with the second argument false, the kind joinTransaction stores, as
     * the parent key.
     */
    public boolean startTransactionFromKey(String name, String correlation, Map<String, String> correlationProperties) {
        return startAsyncTransaction(new TransactionHandle(name, false), correlation, correlationProperties);
    }

    /**
     * Builds a new snippet that carries the parent's parent id, business transaction id,
     * error-handled flag, correlation header, async flag and call chain.
     */
    private ExitCallContext2 createSnapshot(TransactionContext5 ctx, boolean copyPaths) {
        int flag = AgentFlags.mode;
        ExitCallContext2 snippet = new ExitCallContext2();
        snippet.setParentId(ctx.getParentId());
        snippet.setTransactionId(ctx.getBusinessTransaction().getId());
        // When copyPaths is true, each descriptor is rebuilt with new ExitPointDescriptor into a
        // BoundedList sized from the parent's path.
        if (copyPaths) {
            List<ExitPointDescriptor> paths = new BoundedList(ctx.getExitPoints().size(), 500, strings[9], strings[19]);
            for (Iterator<ExitPointDescriptor> iterator = ctx.getExitPoints().iterator(); iterator.hasNext();) {
                ExitPointDescriptor descriptor = iterator.next();
                paths.add(new ExitPointDescriptor(descriptor));
                if (flag != 0) {
                    break;
                }
            }
            snippet.setExitPath(paths);
            if (flag != 0) {
                snippet.setExitPath(ctx.getExitPoints());
            }
        } else {
            snippet.setExitPath(ctx.getExitPoints());
        }
        // The child inherits the parent's error-handled flag, so errors it reports follow the same
        // rule as the parent's.
        snippet.setErrorHandled(ctx.isErrorHandled());
        snippet.setCorrelationString(ctx.getCorrelationHeader());
        snippet.setAsync(ctx.isAsync());
        snippet.setCallChain(ctx.getCallChain());

        return snippet;
    }

    /**
     * Ends the snippet's exit path with the correlation id and appends the parent's GUID to its
     * correlation string.
     */
    private void addCorrelation(TransactionContext5 ctx, Long correlationID, ExitCallContext2 snippet) {
        List<ExitPointDescriptor> path = snippet.getExitPath();
        // An empty path gets one async exit descriptor holding the id as text; for example, id 42
        // becomes "42".
        if (path.isEmpty()) {
            path.add(new ExitPointDescriptor(TransactionMonitorService3.getTransactionMonitor().getAsyncExitName(), String.valueOf(correlationID)));
        } else {
            ExitPointDescriptor last = path.get(path.size() - 1);
            // If the last descriptor is waiting for a correlation id, it takes the id as its
            // matching criteria instead of a new descriptor being added.
            if (last.needsCorrelationId()) {
                last.setMatchingCriteria(String.valueOf(correlationID));
            } else {
                path.add(new ExitPointDescriptor(TransactionMonitorService3.getTransactionMonitor().getAsyncExitName(), String.valueOf(correlationID)));
            }
        }

        // The new correlation string starts with the snippet's existing string, if any, and always
        // ends with the parent context's GUID.
        StringBuilder correlationString = new StringBuilder();

        String snippetString = snippet.getCorrelationString();
        if (snippetString != null) {
            correlationString.append(snippetString);
        }
        if (correlationString.length() > 0) {
            correlationString.append("");
        }
        correlationString.append(ctx.getGuid());

        snippet.setCorrelationString(correlationString.toString());
    }

    /**
     * Unboxes the thread's flag; it is only meaningful after startAsyncTransaction has set it on
     * this thread.
     */
    private boolean isSuppressed() {
        return (this.suppressed.get()).booleanValue();
    }

    /**
     * Returns true only when the thread is not suppressed, value is non-null and a current
     * transaction exists. The current exit call, if there is one, gets the same detail.
     */
    public boolean setExitDetail(String value) {
        if (isSuppressed()) {
            return false;
        }

        if (value == null) {
            return false;
        }
        TransactionContext5 ctx = this.transactionStore.getCurrentTransaction();
        if (ctx == null) {
            return false;
        }

        ctx.setExitDetail(value);
        SnapshotExitCall exitCall = currentExitCall.get();
        if (exitCall != null) {
            exitCall.setDetailString(value);
        }

        return true;
    }

    /**
     * Returns true whenever a current transaction exists, even if it has no snapshot and the
     * property is dropped. A null value is passed through; only a null key is refused.
     */
    public boolean addSnapshotProperty(String key, String value) {
        if ((key == null) || isSuppressed()) {
            return false;
        }

        if (this.transactionStore.getCurrentTransaction() == null) {
            return false;
        }

        Snapshot snapshot = getCurrentSnapshot();
        if (snapshot != null) {
            snapshot.addProperty(key, value);
        }

        return true;
    }

    /**
     * Same checks as addSnapshotProperty, and an empty or null map also returns false. Each entry
     * is copied into the current snapshot.
     */
    public boolean addSnapshotProperties(Map<String, String> properties) {
        int flag = AgentFlags.mode;
        if ((properties == null) || properties.isEmpty() || isSuppressed()) {
            return false;
        }

        if (this.transactionStore.getCurrentTransaction() == null) {
            return false;
        }

        Snapshot snapshot = getCurrentSnapshot();
        if (snapshot != null) {
            for (String key : properties.keySet()) {
                snapshot.addProperty(key, properties.get(key));
                if (flag != 0) {
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Returns null when there is no current transaction; otherwise it returns that transaction's
     * snapshot, which may itself be null.
     */
    private Snapshot getCurrentSnapshot() {
        TransactionContext5 ctx = this.transactionStore.getCurrentTransaction();
        if (ctx == null) {
            return null;
        }

        return getSnapshotOf(ctx);
    }

    private Snapshot getSnapshotOf(TransactionContext5 ctx) {
        return ctx.getSnapshot();
    }

    /**
     * Ends the thread's current transaction. The error, if any, is recorded with the error service
     * and attached to the context before it finishes.
     */
    public boolean endTransactionWithError(String message, Throwable error) {
        TransactionContext5 ctx = this.transactionStore.getCurrentTransaction();
        if (ctx == null) {
            LOG.info(strings[18]);
            return false;
        }

        if (error != null) {
            ErrorRecord errorRecord = ErrorRecorder.createErrorInfo(error, message);
            this.transactionStore.getErrorService().record(errorRecord);
            ctx.addError(errorRecord);
        }
        // The finally block clears the current transaction and exit call even if finishTransaction
        // throws, so the thread does not keep a half-ended transaction.
        try {
            finishTransaction(ctx);
        } finally {
            this.transactionStore.clearCurrentTransaction();
            currentExitCall.remove();
        }

        return true;
    }

    /**
     * Completes a context that was started through startAsyncTransaction. It holds the same lock
     * as the end-by-key paths, and does nothing but log if the context is already inactive.
     */
    public void finishTransaction(TransactionContext5 ctx) {
        int flag = AgentFlags.mode;
        synchronized (ctx) {
            if (ctx.isActive()) {
                // When the evaluator propagates errors, each child error is recorded and added to
                // the parent's collector, tagged with describeTransaction. The parent is found by
                // the child's parent id.
                if (ctx.getEvaluator().propagatesErrors()) {
                    TransactionContext5 parent = this.transactionMap.getById(ctx.getParentId());
                    if (parent != null) {
                        for (ErrorRecord error : ctx.getErrors()) {
                            this.transactionStore.getErrorService().record(error);
                            String key = describeTransaction(ctx);
                            parent.getEvaluator().getErrorCollector().add(error, key);
                            if (flag != 0) {
                                break;
                            }
                        }
                    }
                }

                TransactionContext4 agentContext = this.transactionStore.getCallerTraceEntry();
                int refCount = ctx.getEvaluator().complete(ctx, agentContext);

                TransactionMonitorService3.getTransactionMonitor().onTransactionEnd(ctx);
                this.transactionStore.detach(ctx);
                this.transactionMap.remove(ctx);
                ctx.setActive(false);
                // Only this path increments the completed counter.
                this.completed.incrementAndGet();

                // Releases the activity that startAsyncTransaction added with addActivity.
                this.dispatcher.removeActivity(ctx);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[16] + ctx.getTransactionName()
                            + strings[17] + Thread.currentThread() + strings[15]
                            + refCount);
                }
            } else {
                LOG.info(strings[14] + ctx.getTransactionName()
                        + strings[13]);
            }
        }
    }

    /**
     * Builds the error tag from strings[38] followed by the transaction name, leaving the name out
     * when it is null.
     */
    private String describeTransaction(TransactionContext5 ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[38]);
        if (ctx.getTransactionName() != null) {
            sb.append(ctx.getTransactionName());
        }
        return sb.toString();
    }

    /**
     * Uses a handle with the second argument true, so it ends transactions opened by
     * beginTransaction.
     */
    public boolean endNamedTransaction(String name, boolean async) {
        return endTransaction(new TransactionHandle(name, true), async);
    }

    /**
     * Ends a transaction started by joinTransaction, with no error message and no error.
     */
    public boolean endTransactionByName(String name, boolean async) {
        return endNamedTransactionWithError(name, async, null, null);
    }

    /**
     * Captures the current caller trace entry as the token restored after a synchronous end.
     */
    public boolean endNamedTransactionWithError(String name, boolean async, String message, Throwable error) {
        return endTransactionFull(new TransactionHandle(name, false), async, message, error, this.transactionStore.getCallerTraceEntry());
    }

    /**
     * Returns false when no context exists for the key, consuming any pending record for it, and
     * true otherwise. The lock, async handling and context restore work as in
     * endTransactionWithToken.
     */
    public boolean endTransactionFull(TransactionKey key, boolean async, String message, Throwable error, TransactionContext4 token) {
        TransactionContext5 ctx = this.transactionMap.get(key);
        if (ctx == null) {
            flushCaches();
            if (this.pendingErrors.get(key) != null) {
                LOG.info(strings[25]);
                this.pendingErrors.remove(key);
            } else {
                LOG.info(strings[22] + key
                        + strings[6] + strings[20]);
            }
            return false;
        }

        // The error is recorded only with the error service; it is not added to ctx, so it does
        // not count toward the unhandled-error report below.
        if (error != null) {
            ErrorRecord errorRecord = ErrorRecorder.createErrorInfo(error, message);
            this.transactionStore.getErrorService().record(errorRecord);
        }

        synchronized (ctx) {
            try {
                if (ctx.isActive()) {
                    TransactionMonitor store = this.transactionStore;
                    if (async) {
                        this.transactionStore.getAsyncTracker().removeTransaction(ctx);
                    }

                    // Here the snapshot is collected before complete, so it sees the context
                    // before evaluation runs.
                    AbstractEntryPointInterceptor.collectSnapshot(ctx);

                    if (ctx.getErrors() != null) {
                        if (!ctx.isErrorHandled()) {
                            this.transactionStore.reportErrors(ctx, ctx.getBusinessTransaction().getId());
                        }
                    }
                    TransactionContext4 agentContext = this.transactionStore.getCallerTraceEntry();
                    int refCount = ctx.getEvaluator().complete(ctx, agentContext);

                    TransactionMonitorService3.getTransactionMonitor().onTransactionEnd(ctx);
                    store.detach(ctx);

                    this.transactionMap.remove(ctx);
                    ctx.setActive(false);

                    this.dispatcher.removeEntry(key);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(strings[24] + ctx
                                + strings[23] + refCount);
                    }
                } else {
                    LOG.info(strings[21]);
                }
            } finally {
                // As in endTransactionWithToken, only a synchronous end restores the caller's
                // thread context.
                if (!async) {
                    this.transactionStore.getThreadContext().restoreContext(token);
                }

            }

        }
        return true;
    }

    /**
     * Removes the snippet's cleaner entry, so the cleaner stops tracking this context without
     * ending it.
     */
    public void registerRoot(TransactionContext5 ctx) {
        this.dispatcher.removeEntry(ctx.getSnippet());
    }

    /**
     * Clears the calling thread's JDBC call and transaction state and the RMI event sink. It is
     * called when an end finds no transaction, so leftovers do not attach to the next one.
     */
    private void flushCaches() {
        JdbcCallTracker.clearCurrent();
        JdbcTransactionContext.detachThread();
        RmiEventSink.getInstance().clear();
    }

    /**
     * Only a one-character input is XORed with 'S'; longer inputs are returned unchanged. That
     * single character is then XORed again in decodeString, with the index-0 key 'B'.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'S';
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int key;
            // The key repeats every five characters; for example, index 7 uses the key for 7 % 5 =
            // 2, which is 22.
            switch (i % 5) {
                case 0:
                    key = 'B';
                    break;
                case 1:
                    key = 'w';
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 'g';
                    break;
                default:
                    key = 'S';
                    break;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        // Interning means equal results share one String instance.
        return new String(chars).intern();
    }
}
