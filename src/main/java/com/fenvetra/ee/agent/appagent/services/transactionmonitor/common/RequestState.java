/*
 * Wraps a TransactionContext5, exposing its business transaction along with a matched-interceptor
 * slot that callers set and read. The getComponentId method ignores the wrapped transaction and
 * returns TransactionMonitorService3's component id on every call. The matchedInterceptor field
 * has no synchronization of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/** What a request-level monitor needs about a running transaction: its business transaction, node, matcher. */
public class RequestState {

    private final TransactionContext5 transaction;
    private Object matchedInterceptor;

    public RequestState(TransactionContext5 transaction) {
        this.transaction = transaction;
    }

    public BusinessTransaction2 getTransaction() {
        // Read from the wrapped transaction on every call, not cached.
        return transaction.getBusinessTransaction();
    }

    public long getComponentId() {
        return TransactionMonitorService3.getComponentId();
    }

    public void setMatchedInterceptor(Object matchedInterceptor) {
        this.matchedInterceptor = matchedInterceptor;
    }

    public Object getMatchedInterceptor() {
        return matchedInterceptor;
    }
}
