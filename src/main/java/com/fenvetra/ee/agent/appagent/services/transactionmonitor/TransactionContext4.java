/*
 * Declares a caller trace entry that an entry point leaves on a thread. It pairs facts fixed by
 * the match (entry-point and business-transaction type, match rules, patterns, depth, sequence
 * number) with slots that interceptors fill as the call goes on: the HTTP request, match point,
 * start time, payload, exit calls, servlet rule and the request object. getPreviousContext returns
 * another TransactionContext4, so entries can be chained, while getPreviousState leads to a
 * TransactionContext3 instead. Every member is abstract, so the order in which the setters run is
 * up to the implementing class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.List;
import java.util.Properties;

/**
 * A caller trace entry: an entry point that was seen on a thread but has not (yet) started a transaction, with
 * the rules it matched and the request it carries. Implemented by {@code common.TransactionContext}.
 */
public interface TransactionContext4 extends ExitCallFrame {

    TransactionEntryPointType getEntryPointType();

    BusinessTransactionType getBusinessTransactionType();

    List<IMatchPointRule> getMatchPointRules();

    List<String> getPatterns();

    boolean hasMatchPoints();

    boolean shouldCaptureParams();

    String getAssignedName();

    int getDepth();

    int getSequenceNumber();

    HttpRequestData getHttpRequest();

    void setHttpRequest(HttpRequestData request);

    AbstractEntryPointInterceptor getMatchPoint();

    void setMatchPoint(AbstractEntryPointInterceptor matchPoint);

    void setStartTime(long startTime);

    long getStartTime();

    boolean isPending();

    boolean isFinished();

    boolean isFlagged();

    boolean isSuppressed();

    boolean isRemoteCall();

    boolean isEmpty();

    void setEntryFound(boolean entryFound);

    Object getAffinity();

    /** What a remoting entry's correlation reader left on the entry (binary2: Thrift reader and entry). */
    Object getPayload();

    void setPayload(Object payload);

    /**
     * Returns java.util.Properties, while TransactionContext5.getProperties returns Map<String,
     * Object>; because Properties is not a Map<String, Object>, no single class can implement both
     * interfaces.
     */
    Properties getProperties();

    List getExitCalls();

    void setExitCalls(List exitCalls);

    TransactionContext4 getPreviousContext();

    TransactionContext3 getPreviousState();

    // The servlet interceptors' members (http.servlet, http.request)

    ServletMatchRule getServletRule();

    void setServletRule(ServletMatchRule rule);

    /** A servlet rule matched the request; the servlet interceptor reports it when the request ends untracked. */
    boolean isRuleMatched();

    void setRuleMatched(boolean ruleMatched);

    void setNested(boolean nested);

    void setAsyncTracking(boolean asyncTracking);

    /** The entry's end waits for its request to be read (ServletRequestInterceptor ends it then). */
    boolean isEndPending();

    void setEndPending(boolean endPending);

    /**
     * Held as Object, so no servlet type appears in this interface; callers must cast to the types
     * their container uses.
     */
    Object getRequestObject();

    void setRequestObject(Object request);

    /**
     * Only a setter exists for the response object and only a getter for getResponseData; this
     * interface does not say that one reads what the other wrote.
     */
    void setResponseObject(Object response);

    Object getResponseData();
}
