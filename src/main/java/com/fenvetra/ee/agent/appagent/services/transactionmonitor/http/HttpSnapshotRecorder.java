/*
 * Copies two values from a trace entry's HTTP request data into the transaction's snapshot, under
 * the keys "url" and "method".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

/**
 * Adds the HTTP request of a transaction to its snapshot (when the entry starts, and when a slow or stalled
 * transaction gets its snapshot): the request URL and HTTP method.
 */
public final class HttpSnapshotRecorder {

    private HttpSnapshotRecorder() {
    }

    public static void record(TransactionContext5 transaction, TransactionContext4 callerTraceEntry) {
        HttpRequestData request = callerTraceEntry == null ? null : callerTraceEntry.getHttpRequest();
        Snapshot snapshot = transaction == null ? null : transaction.getSnapshot();
        // A missing trace entry, request data, transaction or snapshot makes the call a no-op, so
        // nothing is ever half-written.
        if (request != null && snapshot != null) {
            snapshot.addData("url", request.getRequestUrl());
            snapshot.addData("method", request.getServletName());
        }
    }
}
