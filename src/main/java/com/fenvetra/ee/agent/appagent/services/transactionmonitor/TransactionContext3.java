/*
 * The per-thread state that entry and exit interceptors read and update while a transaction runs
 * on the thread. It groups the current transaction and its caller trace entry, entry-point data
 * keyed by class, the exit call being continued, and the cross-application and correlation values.
 * It also holds servlet match data and header names, a deque of service-endpoint metrics, and many
 * boolean flags that steer detection and naming. Several reset variants clear this state at
 * different depths, so an interceptor that sets a value is expected to clear it through one of
 * them when its call ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.ConfigurationService;
import com.fenvetra.ee.agent.appagent.services.Service;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TimeoutController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumMetadataBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetricsCollector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import java.util.ArrayDeque;
import java.util.List;

/**
 * A thread's transaction context: the transaction running on the thread, the caller trace entry waiting for one,
 * the entry-point data of each kind seen on the thread, the exit call it continues, and the per-thread flags of
 * detection, naming and correlation. Implemented by {@code common.ThreadTransactionContext}.
 */
public interface TransactionContext3 {

    /**
     * The thread's running transaction: get, set, clear, and hasTransaction as a shorthand for a
     * present one.
     */
    TransactionContext5 getTransaction();

    void setTransaction(TransactionContext5 transaction);

    void clearTransaction();

    boolean hasTransaction();

    /**
     * The caller trace entry has its own get, set and clear, apart from the transaction.
     */
    TransactionContext4 getCallerTraceEntry();

    void setCallerTraceEntry(TransactionContext4 entry);

    void clearCallerTraceEntry();

    /** Restores a caller trace entry saved when a nested transaction started. */
    void restoreContext(TransactionContext4 saved);

    void setCallerActive(boolean active);

    /**
     * Entry-point data is looked up by its class, so one value per kind is kept on the thread.
     */
    TransactionContext2 getContext(Class key);

    void setEntryPoint(TransactionContext2 entryPoint);

    /**
     * Two exit-call views: the ExitCallContext this thread continues, and a separate
     * ExitCallContext2.
     */
    ExitCallContext getExitCall();

    void setExitCall(ExitCallContext exitCall);

    ExitCallContext2 getExitCallContext();

    /**
     * Three reset depths: the plain form, one that takes whether the transaction is independent,
     * and one that also takes whether the reset is persistent.
     */
    void reset();

    void reset(boolean independentTransaction);

    void resetAll(boolean independentTransaction, boolean persistentReset);

    boolean isSuspended();

    String getTransactionName();

    void setTransactionName(String transactionName);

    /**
     * Cross-application context and bread crumb, each with its own setter, with a clear for the
     * context only.
     */
    CrossAppContext getCrossAppContext();

    void setCrossAppContext(CrossAppContext crossAppContext);

    void clearCrossAppContext();

    CrossAppBreadCrumb getCrossAppBreadCrumb();

    void setCrossAppBreadCrumb(CrossAppBreadCrumb crumb);

    /**
     * Correlation string, account and origin values read from the thread; hasAccountInfo answers
     * before the account getters are used.
     */
    String getCorrelationString();

    String getAccountId();

    String getAccountKey();

    boolean hasAccountInfo();

    String getOriginId();

    String getOriginName();

    String getOriginData();

    /**
     * Collaborators the thread's transaction works with: EUM builder, error logger, service and
     * configuration service.
     */
    EumMetadataBuilder getEumBuilder();

    ErrorLogState getErrorLogger();

    Service getService();

    ServiceEndpoint peekEndpointMetrics();

    ServiceEndpointMetricsCollector getEndpointCollector();

    ConfigurationService getConfigurationService();

    HttpRequestData getRequestData();

    /**
     * Match-point rules and patterns gathered on the thread; hasMatchPoints tells whether any
     * apply.
     */
    List<IMatchPointRule> getMatchPointRules();

    List<String> getPatterns();

    boolean hasMatchPoints();

    boolean shouldCaptureParams();

    TransactionData getTransactionData();

    InvocationContext getTransactionState();

    Object getIdentifier();

    /**
     * Read-only states that let interceptors skip work: disabled, discovery disabled, suppressed,
     * call graph suppressed and whether to clear the context.
     */
    boolean isDisabled();

    boolean isDiscoveryDisabled();

    boolean isSuppressed();

    boolean isCallGraphSuppressed();

    boolean shouldClearContext();

    void setCisePolicyName(String policyName);

    void setDiagnosticModeEnabled(boolean enabled);

    void setDnCookieId(String dnCookieId);

    /**
     * Four named boolean flags, each with a getter and a setter; setThreadFlag instead takes a
     * flag bit and a value.
     */
    boolean isFlagTwo();

    void setFlagTwo(boolean flagTwo);

    boolean isFlagOne();

    void setFlagOne(boolean flagOne);

    boolean isFlagEight();

    void setFlagEight(boolean flagEight);

    boolean isFlagFour();

    void setFlagFour(boolean flagFour);

    void setThreadFlag(int flagBit, boolean flagValue);

    boolean isEndpointSet();

    void setEndpointSet(boolean value);

    /**
     * Records the current depth for later use by the implementation.
     */
    void saveDepth();

    /**
     * Service-endpoint metrics are held in an ArrayDeque: add, peek and take work on it,
     * endpointMetricsCount gives its size, and getEndpointMetrics exposes the raw-typed deque
     * itself.
     */
    ServiceEndpoint takeEndpointMetrics();

    void addEndpointMetrics(ServiceEndpoint element);

    int endpointMetricsCount();

    /** How many entry calls the thread's running transaction has passed through (a service endpoint is detected from the first on). */
    int getCallCount();

    ArrayDeque getEndpointMetrics();

    void setService(Service service);

    void resetService();

    /**
     * Marks the thread as inside detection while that flag is set.
     */
    boolean isInDetection();

    void setInDetection(boolean inDetection);

    /**
     * Header names collected for the request, with add, list, clear and a presence check.
     */
    boolean hasHeaderNames();

    void setRequestData(HttpRequestData requestData);

    void addHeaderName(String headerName);

    List<String> getHeaderNames();

    void clearHeaderNames();

    /**
     * Match rules are added one at a time and cleared together.
     */
    void addMatchRule(IMatchPointRule rule);

    void clearMatchRules();

    boolean isServletMatched();

    void setServletMatched(boolean servletMatched);

    /**
     * Sets the servlet match rule, header name, matched flag and request data in one call;
     * clearServletMatch undoes it.
     */
    void setServletMatch(ServletMatchRule matchRule, String headerName, boolean servletMatched, HttpRequestData requestData);

    void clearServletMatch();

    /**
     * Bread crumb name, flag and value, each set separately.
     */
    void setBreadCrumbName(String name);

    void setBreadCrumbFlag(boolean breadCrumbFlag);

    String getBreadCrumbValue();

    void setBreadCrumbValue(String value);

    boolean isCustomFlag();

    void setCustomFlag(boolean customFlag);

    // The servlet and service-endpoint interceptors' members (http.**, serviceendpoints)

    /** Set while an entry interceptor's request is the thread's caller trace entry. */
    boolean isCallerActive();

    /**
     * Replaces the collector that getEndpointCollector returns.
     */
    void setEndpointCollector(ServiceEndpointMetricsCollector endpointCollector);

    /** The thread's entry-point data of this kind, reset for a new call, or a new one kept on the thread. */
    <T> T getOrCreate(Class<T> type);

    /** Set while a servlet entry waits for its request to be read before it is processed. */
    boolean isEntryPending();

    /**
     * Paired with isEntryPending; whoever sets it must clear it once the request has been read.
     */
    void setEntryPending(boolean entryPending);


    // The correlation header a custom activity's consumer hands to the thread (hub
    // setCorrelationString), and how long the thread has been continuing an asynchronous exit call
    // (TransactionContextUtil.logAsyncConfig).

    void setCorrelationString(String correlationString);

    // The timer that drops the correlation string if no entry takes it (CQL incoming correlation)
    TimeoutController getTimer();

    /** Milliseconds since the exit call started, while this thread continues it; -1 otherwise. */
    long getElapsedTime(ExitCallContext2 exitCall);
}
