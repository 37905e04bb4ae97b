/*
 * Holds per-thread transaction-monitor state: the current transaction, the caller trace entry, the
 * detected transaction name, the current exit call, a stack of service-endpoint metrics, servlet
 * match data, a cross-app bread crumb and several flags. The four numbered flags are also written
 * to a static ActiveRequestMap keyed by thread id, so a new instance built on the same thread
 * starts with the flag bits an earlier instance left there. The transaction name is tied to the
 * caller trace entry's depth: saveDepth records that depth, and resetIfStale drops the name when
 * an entry at that depth is replaced or cleared. resetAll clears per-transaction state between
 * requests and keeps only what its two arguments tell it to keep.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.appagent.services.Service;
import com.fenvetra.ee.agent.appagent.services.ConfigurationService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetricsCollector;
import com.fenvetra.ee.agent.appagent.services.ServiceLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumDatabase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumMetadataBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.util.ClassKeyedMap;
import com.fenvetra.ee.agent.util.ClassKeyedMaps;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import java.util.ArrayDeque;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class ThreadTransactionContext
implements TransactionContext3 {
    private static final Logger logger;
    private static final AgentLogger agentLogger;
    /**
     * Shared by every instance. A thread has an entry only while setThreadFlag has left at least
     * one bit set for it.
     */
    private static final ActiveRequestMap<Long, ThreadFlagState> activeRequests;
    /**
     * Set through setMarked; it makes isCallGraphSuppressed true and is cleared by resetAll.
     */
    private boolean marked;
    private String customName;
    private String customSuffix;
    private HttpRequestData requestData;
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    private static final int FLAG_FOUR = 4;
    private static final int FLAG_EIGHT = 8;
    /**
     * Snapshot of this thread's shared entry, taken by the constructor and not read again
     * afterwards.
     */
    private ThreadFlagState threadFlags;

    /**
     * Field initializers written below this constructor still run before its body. The four flag
     * fields have no initializers, so the values set here stand. For example, if the thread's
     * entry reports only bit 4 as set, only flagFour starts true.
     */
    public ThreadTransactionContext() {
        this.threadFlags = activeRequests.get(ThreadUtils.getThreadId(Thread.currentThread()));
        if (this.threadFlags == null) {
            this.flagTwo = false;
            this.flagOne = false;
            this.flagFour = false;
            this.flagEight = false;
        } else {
            this.flagTwo = this.threadFlags.isSet(2);
            this.flagOne = this.threadFlags.isSet(1);
            this.flagFour = this.threadFlags.isSet(4);
            this.flagEight = this.threadFlags.isSet(8);
        }
    }

    private TransactionContext5 transactionContext = null;
    /**
     * The caller trace entry whose depth drives resetIfStale and saveDepth. reset() clears it,
     * while reset(false) keeps it.
     */
    private TransactionContext4 context4 = null;
    /**
     * When true, isDisabled, isSuppressed and isCallGraphSuppressed all report true.
     * resetThreadFlags and resetAll clear it.
     */
    private boolean suspended = false;
    /**
     * Holds one context object per class. setEntryPoint, getContext and getOrCreate all go through
     * it, and resetAll does not clear it.
     */
    private final ClassKeyedMap contextStore = ClassKeyedMaps.create(agentLogger);
    /**
     * Created once per instance and never replaced by any reset here.
     */
    private final EumMetadataBuilder eumBuilder = new EumDatabase();
    private String transactionName;
    private ExitCallContext exitCall;
    /**
     * Kept for the life of the instance; resetAll empties it instead of replacing it.
     */
    private final ErrorLogState errorLogger = new ErrorLogState();
    private boolean flagTwo;
    private boolean flagOne;
    private boolean flagFour;
    private boolean flagEight;
    private boolean endpointSet;
    private boolean customFlag = false;
    /**
     * The depth of context4 captured by saveDepth. It is 0 after setTransactionName or resetAll.
     */
    private int savedDepth;
    /**
     * Used as a stack. It is created on the first push, so it can be null, and resetAll sets it
     * back to null once it is empty.
     */
    private ArrayDeque endpointMetrics;
    /**
     * Starts as the locator's default service. resetAll restores the default unless the current
     * service reports itself persistent.
     */
    private Service service = ServiceLocator.getInstance().getDefaultService();
    private boolean inDetection;
    private List<String> headerNames;
    private List<IMatchPointRule> matchRules;
    private boolean servletMatched;
    /**
     * Once a non-null crumb is set, it can be replaced only after it has first been cleared with
     * null.
     */
    private CrossAppBreadCrumb breadCrumb;
    private static final String[] strings;

    /**
     * Clears only suspended; the four flags and the shared map entry are left untouched.
     */
    public void resetThreadFlags() {
        this.suspended = false;
    }

    public void suspend() {
        this.suspended = true;
    }

    @Override
    public boolean isSuspended() {
        return this.suspended;
    }

    @Override
    public void setTransaction(TransactionContext5 transactionContext) {
        this.transactionContext = transactionContext;
    }

    @Override
    public TransactionContext5 getTransaction() {
        return this.transactionContext;
    }

    @Override
    public void clearTransaction() {
        // endpointSet is cleared together with the transaction, so the next transaction starts
        // with no endpoint recorded.
        this.transactionContext = null;
        this.endpointSet = false;
    }

    @Override
    public void setCallerTraceEntry(TransactionContext4 selected) {
        // Before switching to a different entry, resetIfStale may drop the transaction name if the
        // outgoing entry sits at the saved depth. Setting the same entry again does nothing.
        if (this.context4 != selected) {
            this.resetIfStale();
            this.context4 = selected;
        }
    }

    @Override
    public TransactionContext4 getCallerTraceEntry() {
        return this.context4;
    }

    @Override
    public void clearCallerTraceEntry() {
        // resetIfStale runs first. The debug line is written only when the name survived that
        // check while an entry was set.
        if (!this.resetIfStale() && this.context4 != null && this.transactionName != null && logger.isDebugEnabled()) {
            logger.debug(strings[3] + this.context4 + strings[2] + this.transactionName);
        }
        this.context4 = null;
    }

    /**
     * Returns true and clears the name when context4 is at savedDepth. Example: saveDepth records
     * depth 3; replacing or clearing an entry at depth 3 drops the name, while an entry at depth 4
     * keeps it. savedDepth is 0 after setTransactionName, so an entry of depth 0 also matches.
     */
    private boolean resetIfStale() {
        if (this.context4 != null && this.context4.getDepth() == this.savedDepth) {
            this.transactionName = null;
            return true;
        }
        return false;
    }

    @Override
    public EumMetadataBuilder getEumBuilder() {
        return this.eumBuilder;
    }

    @Override
    public TransactionContext2 getContext(Class key) {
        return (TransactionContext2)this.contextStore.get(key);
    }

    @Override
    public void setEntryPoint(TransactionContext2 value) {
        this.contextStore.put(value);
    }

    @Override
    public void reset() {
        // Full reset: drops the caller trace entry and any endpoint metrics still pending.
        this.resetAll(true, true);
    }

    @Override
    public void reset(boolean independentTransaction) {
        this.resetAll(independentTransaction, false);
    }

    @Override
    public void resetAll(boolean independentTransaction, boolean persistentReset) {
        // independentTransaction decides whether context4 survives. With persistentReset the
        // endpoint stack is dropped even if it has entries; otherwise an empty stack becomes null
        // and a non-empty one is kept. Example: reset(false) keeps context4 and a stack holding
        // two endpoints. flagTwo, flagFour, customFlag, the context store and the bread crumb are
        // not touched here.
        if (independentTransaction) {
            this.context4 = null;
        }
        this.transactionContext = null;
        this.suspended = false;
        this.flagEight = false;
        this.transactionName = null;
        this.exitCall = null;
        this.errorLogger.clear();
        this.flagOne = false;
        this.endpointSet = false;
        this.savedDepth = 0;
        if (this.endpointMetrics != null) {
            if (persistentReset) {
                this.endpointMetrics = null;
            } else if (this.endpointMetrics.size() == 0) {
                this.endpointMetrics = null;
            }
        }
        if (!this.service.isPersistent()) {
            this.resetService();
        }
        this.clearServletMatch();
        this.marked = false;
        this.customName = null;
        this.customSuffix = null;
    }

    @Override
    public String getTransactionName() {
        return this.transactionName;
    }

    @Override
    public void setTransactionName(String transactionName) {
        // Overwriting an existing name is logged at debug. savedDepth goes back to 0, so a depth
        // saved for the old name no longer applies.
        if (this.transactionName != null && logger.isDebugEnabled()) {
            logger.debug(strings[1]);
        }
        this.transactionName = transactionName;
        this.savedDepth = 0;
    }

    @Override
    public ExitCallContext getExitCall() {
        return this.exitCall;
    }

    @Override
    public void setExitCall(ExitCallContext exitCall) {
        this.exitCall = exitCall;
    }

    @Override
    public ErrorLogState getErrorLogger() {
        return this.errorLogger;
    }

    @Override
    public boolean isFlagTwo() {
        return this.flagTwo;
    }

    @Override
    public void setFlagTwo(boolean flagTwo) {
        // Each flag setter writes the shared map first and then the field, so instances built
        // later on this thread start with the same value.
        this.setThreadFlag(2, flagTwo);
        this.flagTwo = flagTwo;
    }

    @Override
    public boolean isFlagOne() {
        return this.flagOne;
    }

    @Override
    public void setFlagOne(boolean flagOne) {
        this.setThreadFlag(1, flagOne);
        this.flagOne = flagOne;
    }

    @Override
    public boolean isFlagEight() {
        return this.flagEight;
    }

    @Override
    public void setFlagEight(boolean flagEight) {
        this.setThreadFlag(8, flagEight);
        this.flagEight = flagEight;
    }

    @Override
    public boolean isFlagFour() {
        return this.flagFour;
    }

    @Override
    public void setFlagFour(boolean flagFour) {
        this.setThreadFlag(4, flagFour);
        this.flagFour = flagFour;
    }

    @Override
    public void setThreadFlag(int flagBit, boolean flagValue) {
        // There are three cases. With no entry, clearing a flag does nothing, and setting one
        // stores a new state seeded with flagBit. With an existing entry, the state is updated in
        // place.
        ThreadFlagState tfs = activeRequests.get(ThreadUtils.getThreadId(Thread.currentThread()));
        if (tfs == null) {
            if (flagValue) {
                activeRequests.put(ThreadUtils.getThreadId(Thread.currentThread()), new ThreadFlagState(flagBit));
            }
            return;
        }
        // Drop the per-thread entry once no flag bit remains set.
        if (tfs.update(flagBit, flagValue) == 0L) {
            activeRequests.remove(ThreadUtils.getThreadId(Thread.currentThread()));
        }
    }

    @Override
    public boolean isEndpointSet() {
        return this.endpointSet;
    }

    @Override
    public void setEndpointSet(boolean value) {
        this.endpointSet = value;
    }

    @Override
    public void saveDepth() {
        // Records the depth only when both an entry and a name exist; otherwise the previous
        // savedDepth stays.
        if (this.context4 != null && this.transactionName != null) {
            this.savedDepth = this.context4.getDepth();
        }
    }

    @Override
    public ServiceEndpoint takeEndpointMetrics() {
        // Pops the most recently added endpoint and returns null when the stack is missing or
        // empty. Example: after adding A and then B, successive takes return B, then A, then null.
        if (null != this.endpointMetrics && !this.endpointMetrics.isEmpty()) {
            ServiceEndpoint currentMetric = (ServiceEndpoint)this.endpointMetrics.pop();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(strings[0], currentMetric.toString()));
            }
            return currentMetric;
        }
        return null;
    }

    @Override
    public ServiceEndpoint peekEndpointMetrics() {
        // Returns the element takeEndpointMetrics would return, but leaves it on the stack.
        if (null != this.endpointMetrics && !this.endpointMetrics.isEmpty()) {
            return (ServiceEndpoint)this.endpointMetrics.peek();
        }
        return null;
    }

    @Override
    public void addEndpointMetrics(ServiceEndpoint element) {
        // Created lazily, so a thread that never records an endpoint keeps null.
        if (null == this.endpointMetrics) {
            this.endpointMetrics = new ArrayDeque();
        }
        this.endpointMetrics.push(element);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(strings[4], element.toString()));
        }
    }

    @Override
    public int getCallCount() {
        // Counts the entries in the current transaction's call registry, or returns 0 when no
        // transaction is set.
        return this.transactionContext != null ? this.transactionContext.getCallRegistry().getEntries().size() : 0;
    }

    @Override
    public int endpointMetricsCount() {
        if (null != this.endpointMetrics) {
            return this.endpointMetrics.size();
        }
        return 0;
    }

    @Override
    public ArrayDeque getEndpointMetrics() {
        // Returns the live deque, or null. Changes made through it also affect take and peek.
        return this.endpointMetrics;
    }

    @Override
    public Service getService() {
        return this.service;
    }

    @Override
    public void setService(Service service) {
        // A null argument is ignored, so resetService is the only way back to the default service.
        if (service != null) {
            this.service = service;
        }
    }

    @Override
    public void resetService() {
        this.service = ServiceLocator.getInstance().getDefaultService();
    }

    @Override
    public boolean isInDetection() {
        return this.inDetection;
    }

    @Override
    public void setInDetection(boolean inDetection) {
        this.inDetection = inDetection;
    }

    public boolean isMarked() {
        return this.marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public String getCustomName() {
        return this.customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getCustomSuffix() {
        return this.customSuffix;
    }

    public void setCustomSuffix(String customSuffix) {
        this.customSuffix = customSuffix;
    }

    @Override
    public boolean hasHeaderNames() {
        // Returns false both when no list exists and when the list is empty.
        return null != this.headerNames && this.headerNames.size() > 0;
    }

    @Override
    public HttpRequestData getRequestData() {
        return this.requestData;
    }

    @Override
    public void setRequestData(HttpRequestData requestData) {
        this.requestData = requestData;
    }

    @Override
    public void addHeaderName(String headerName) {
        if (null == this.headerNames) {
            this.headerNames = new ArrayList<String>();
        }
        this.headerNames.add(headerName);
    }

    @Override
    public List<String> getHeaderNames() {
        return this.headerNames;
    }

    @Override
    public void clearHeaderNames() {
        this.headerNames = null;
    }

    @Override
    public List<IMatchPointRule> getMatchPointRules() {
        return this.matchRules;
    }

    @Override
    public void addMatchRule(IMatchPointRule rule) {
        if (null == this.matchRules) {
            this.matchRules = new ArrayList<IMatchPointRule>();
        }
        this.matchRules.add(rule);
    }

    @Override
    public void clearMatchRules() {
        this.matchRules = null;
    }

    @Override
    public boolean isServletMatched() {
        return this.servletMatched;
    }

    @Override
    public void setServletMatched(boolean servletMatched) {
        this.servletMatched = servletMatched;
    }

    @Override
    public void setServletMatch(ServletMatchRule matchRule, String headerName, boolean servletMatched, HttpRequestData requestData) {
        // The rule and the header name are appended, so repeated matches accumulate; the matched
        // flag and the request data are overwritten.
        this.addMatchRule(matchRule);
        this.addHeaderName(headerName);
        this.setServletMatched(servletMatched);
        this.setRequestData(requestData);
    }

    @Override
    public void clearServletMatch() {
        // Also called by resetAll. It turns detection off and sets the lists to null instead of
        // emptying them.
        this.setInDetection(false);
        this.setServletMatched(false);
        this.clearMatchRules();
        this.clearHeaderNames();
        this.setRequestData(null);
    }

    @Override
    public void setBreadCrumbName(String name) {
        // While no crumb is set, every bread-crumb accessor does nothing or returns null or false.
        if (this.breadCrumb != null) {
            this.breadCrumb.setName(name);
        }
    }

    public String getBreadCrumbName() {
        if (this.breadCrumb != null) {
            return this.breadCrumb.getName();
        }
        return null;
    }

    @Override
    public void setBreadCrumbFlag(boolean breadCrumbFlag) {
        if (this.breadCrumb != null) {
            this.breadCrumb.setFlag(breadCrumbFlag);
        }
    }

    public boolean isBreadCrumbFlag() {
        if (this.breadCrumb != null) {
            return this.breadCrumb.isFlag();
        }
        return false;
    }

    @Override
    public String getBreadCrumbValue() {
        if (this.breadCrumb != null) {
            return this.breadCrumb.getValue();
        }
        return null;
    }

    @Override
    public void setBreadCrumbValue(String value) {
        if (this.breadCrumb != null) {
            this.breadCrumb.setValue(value);
        }
    }

    @Override
    public boolean isCustomFlag() {
        return this.customFlag;
    }

    @Override
    public void setCustomFlag(boolean customFlag) {
        this.customFlag = customFlag;
    }

    public CrossAppBreadCrumb getCrossAppBreadCrumb() {
        return this.breadCrumb;
    }

    public void setCrossAppBreadCrumb(CrossAppBreadCrumb crumb) {
        // null always clears the crumb. A non-null crumb is accepted only when none is set, so a
        // second non-null crumb is ignored until the first one is cleared.
        if (crumb == null || this.breadCrumb == null) {
            this.breadCrumb = crumb;
        }
    }

    static {
        // Decode the obfuscated string table.
        String[] tmp = new String[6];
        // Each of the six entries XORs its literal with a key chosen by position modulo 5; for
        // example, index 6 gives 6 % 5 = 1 and so the key 115.
        char[] arrc = "".toCharArray();
        int n = arrc.length;
        char[] arrc2 = arrc;
        for (int i = 0; i < (arrc = arrc2).length; ++i) {
            arrc = arrc2;
            arrc[i] = (char)(arrc[i] ^ (i % 5 == 0 ? 3 : (i % 5 == 1 ? 115 : (i % 5 == 2 ? 106 : (i % 5 == 3 ? 61 : 26)))));
        }
        tmp[0] = new String(arrc2).intern();
        char[] arrc3 = "".toCharArray();
        int n2 = arrc3.length;
        char[] arrc4 = arrc3;
        for (int j = 0; j < (arrc3 = arrc4).length; ++j) {
            arrc3 = arrc4;
            arrc3[j] = (char)(arrc3[j] ^ (j % 5 == 0 ? 3 : (j % 5 == 1 ? 115 : (j % 5 == 2 ? 106 : (j % 5 == 3 ? 61 : 26)))));
        }
        tmp[1] = new String(arrc4).intern();
        char[] arrc5 = "".toCharArray();
        int n3 = arrc5.length;
        char[] arrc6 = arrc5;
        for (int k = 0; k < (arrc5 = arrc6).length; ++k) {
            arrc5 = arrc6;
            arrc5[k] = (char)(arrc5[k] ^ (k % 5 == 0 ? 3 : (k % 5 == 1 ? 115 : (k % 5 == 2 ? 106 : (k % 5 == 3 ? 61 : 26)))));
        }
        tmp[2] = new String(arrc6).intern();
        char[] arrc7 = "".toCharArray();
        int n4 = arrc7.length;
        char[] arrc8 = arrc7;
        for (int l = 0; l < (arrc7 = arrc8).length; ++l) {
            arrc7 = arrc8;
            arrc7[l] = (char)(arrc7[l] ^ (l % 5 == 0 ? 3 : (l % 5 == 1 ? 115 : (l % 5 == 2 ? 106 : (l % 5 == 3 ? 61 : 26)))));
        }
        tmp[3] = new String(arrc8).intern();
        char[] arrc9 = "".toCharArray();
        int n5 = arrc9.length;
        char[] arrc10 = arrc9;
        for (int i2 = 0; i2 < (arrc9 = arrc10).length; ++i2) {
            arrc9 = arrc10;
            arrc9[i2] = (char)(arrc9[i2] ^ (i2 % 5 == 0 ? 3 : (i2 % 5 == 1 ? 115 : (i2 % 5 == 2 ? 106 : (i2 % 5 == 3 ? 61 : 26)))));
        }
        tmp[4] = new String(arrc10).intern();
        char[] arrc11 = "".toCharArray();
        int n6 = arrc11.length;
        char[] arrc12 = arrc11;
        for (int n7 = 0; n7 < (arrc11 = arrc12).length; ++n7) {
            arrc11 = arrc12;
            arrc11[n7] = (char)(arrc11[n7] ^ (n7 % 5 == 0 ? 3 : (n7 % 5 == 1 ? 115 : (n7 % 5 == 2 ? 106 : (n7 % 5 == 3 ? 61 : 26)))));
        }
        tmp[5] = new String(arrc12).intern();
        strings = tmp;
        // strings[5] names both loggers. agentLogger must exist before any instance is built,
        // because each contextStore is created with it.
        logger = Logger.getLogger(ThreadTransactionContext.strings[5]);
        agentLogger = new ConfigLogListener(Logger.getLogger(ThreadTransactionContext.strings[5]));
        // Created last; it must exist before the first constructor call reads from it.
        activeRequests = new ActiveRequestMap<Long, ThreadFlagState>(50);
    }

    // ---- the rest of the thread-context role (TransactionContext3)

    private CrossAppContext crossAppContext;
    /**
     * Fallback returned by getCorrelationString when the transaction has no correlation header.
     */
    private String correlationString;
    /**
     * Plain flag set and read through its accessors; resetAll does not clear it.
     */
    private boolean callerActive;
    private String cisePolicyName;
    private boolean diagnosticModeEnabled;
    private String dnCookieId;
    private boolean clearContext;
    private String accountId;
    private String accountKey;
    private ServiceEndpointMetricsCollector endpointCollector;
    private ConfigurationService configurationService;

    public boolean hasTransaction() {
        return this.transactionContext != null;
    }

    public void restoreContext(TransactionContext4 saved) {
        // A null argument is ignored. Otherwise the entry goes through setCallerTraceEntry, so the
        // same staleness check applies.
        if (saved != null) {
            setCallerTraceEntry(saved);
        }
    }

    public void setCallerActive(boolean callerActive) {
        this.callerActive = callerActive;
    }

    public boolean isCallerActive() {
        return callerActive;
    }

    /** The exit-call snippet this thread continues, if its transaction came from an asynchronous hand-off. */
    public ExitCallContext2 getExitCallContext() {
        return this.transactionContext != null ? this.transactionContext.getSnippet() : null;
    }

    public CrossAppContext getCrossAppContext() {
        return crossAppContext;
    }

    public void setCrossAppContext(CrossAppContext crossAppContext) {
        this.crossAppContext = crossAppContext;
    }

    public void clearCrossAppContext() {
        this.crossAppContext = null;
    }

    public String getCorrelationString() {
        // The current transaction's correlation header takes priority over the value stored here.
        if (this.transactionContext != null && this.transactionContext.getCorrelationHeader() != null) {
            return this.transactionContext.getCorrelationHeader();
        }
        return correlationString;
    }

    public void setCorrelationString(String correlationString) {
        this.correlationString = correlationString;
    }

    // The shared timeout controller of the caller trace entries
    public TimeoutController getTimer() {
        return TransactionContext.getTimeoutController();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountKey() {
        return accountKey;
    }

    /** The end-user-monitoring account the thread's request belongs to. */
    public void setAccountInfo(String accountId, String accountKey) {
        this.accountId = accountId;
        this.accountKey = accountKey;
    }

    public boolean hasAccountInfo() {
        // Checks only the id, so a key stored without an id counts as no account info.
        return getAccountId() != null;
    }

    public String getOriginId() {
        // The origin values come from the bread crumb and are null while no crumb is set.
        return this.breadCrumb != null ? this.breadCrumb.getId() : null;
    }

    public String getOriginName() {
        return getBreadCrumbName();
    }

    public String getOriginData() {
        return getBreadCrumbValue();
    }

    public ServiceEndpointMetricsCollector getEndpointCollector() {
        return endpointCollector;
    }

    public void setEndpointCollector(ServiceEndpointMetricsCollector endpointCollector) {
        this.endpointCollector = endpointCollector;
    }

    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public List<String> getPatterns() {
        // Returns the same live list as getHeaderNames, or null when no header name has been
        // recorded.
        return getHeaderNames();
    }

    public boolean hasMatchPoints() {
        return this.matchRules != null && !this.matchRules.isEmpty();
    }

    /** Request parameters are captured when a matched rule names them. */
    public boolean shouldCaptureParams() {
        return hasHeaderNames();
    }

    public TransactionData getTransactionData() {
        return this.transactionContext != null ? this.transactionContext.getTransactionData() : null;
    }

    public InvocationContext getTransactionState() {
        // Looks up InvocationContext in the context store and returns null when nothing is stored
        // for that class.
        return (InvocationContext) getContext(InvocationContext.class);
    }

    public Object getIdentifier() {
        // Returns the transaction GUID when a transaction is set, otherwise the transaction name,
        // which can also be null.
        return this.transactionContext != null ? this.transactionContext.getGuid() : this.transactionName;
    }

    public boolean isDisabled() {
        // Returns the same value as isSuspended.
        return this.suspended;
    }

    public boolean isDiscoveryDisabled() {
        // Reports inDetection, which clearServletMatch switches off.
        return this.inDetection;
    }

    public boolean isSuppressed() {
        // A suspended thread always counts as suppressed. Otherwise the caller trace entry
        // decides, and with no entry the thread is not suppressed.
        return this.suspended || (this.context4 != null && this.context4.isSuppressed());
    }

    public boolean isCallGraphSuppressed() {
        // True while the thread is suspended or marked.
        return this.suspended || this.marked;
    }

    /** Set when the thread's state must be dropped once the current entry point returns. */
    public boolean shouldClearContext() {
        return clearContext;
    }

    public void setClearContext(boolean clearContext) {
        this.clearContext = clearContext;
    }

    public void setCisePolicyName(String cisePolicyName) {
        this.cisePolicyName = cisePolicyName;
    }

    public void setDiagnosticModeEnabled(boolean diagnosticModeEnabled) {
        // The value is pushed to the transaction only if one is set at the time of the call; a
        // transaction set later does not receive it from here.
        this.diagnosticModeEnabled = diagnosticModeEnabled;
        if (this.transactionContext != null) {
            this.transactionContext.setDiagnosticSession(diagnosticModeEnabled);
        }
    }

    public void setDnCookieId(String dnCookieId) {
        // Forwarded in the same way: only to a transaction that is already set.
        this.dnCookieId = dnCookieId;
        if (this.transactionContext != null) {
            this.transactionContext.setDnCookieId(dnCookieId);
        }
    }

    // The servlet and service-endpoint interceptors' members (http.**, serviceendpoints)
    private boolean entryPending;

    public <T> T getOrCreate(Class<T> type) {
        // A missing entry is built through the type's declared no-arg constructor and stored. If
        // construction fails, the type name is logged as a warning, null is returned and nothing
        // is stored. An existing AbstractInterceptorBase is reset before it is returned, so
        // repeated calls on this thread return the same object, reset each time.
        Object value = this.contextStore.get(type);
        if (value == null) {
            try {
                value = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                logger.warn(type.getName(), e);
                return null;
            }
            this.contextStore.put(value);
        } else if (value instanceof AbstractInterceptorBase) {
            ((AbstractInterceptorBase) value).reset();
        }
        return type.cast(value);
    }

    public boolean isEntryPending() {
        return entryPending;
    }

    public void setEntryPending(boolean entryPending) {
        this.entryPending = entryPending;
    }


    // See TransactionContext3.getElapsedTime.
    public long getElapsedTime(ExitCallContext2 exitCall) {
        // Compares by identity, so only the exit call currently set here gets an elapsed time, in
        // Clock.now units; any other argument, including null, returns -1. Example: a start time
        // of 1000 and a current time of 1250 give 250.
        return exitCall != null && this.exitCall == exitCall ? Clock.now() - exitCall.getStartTime() : -1L;
    }
}
