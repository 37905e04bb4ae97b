/*
 * Immutable bundle of what a data gatherer needs for one request of a business transaction. Only
 * the gatherer list is normalised, so every other part may be null, as it is in NONE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.Collections;
import java.util.List;

/**
 * The data gatherers' view of a request of a business transaction: the monitor, the running transaction, the BT's
 * data gatherer configurations and, for an HTTP request, its request and response. {@link #NONE} stands for a
 * request without such data.
 */
public class BusinessTransactionContext implements ContextProvider {

    /**
     * Shared placeholder with no monitor, transaction, request or response and an empty gatherer
     * list; its toString reads "BusinessTransactionContext[none, 0 data gatherers, no monitor]".
     */
    public static final BusinessTransactionContext NONE =
            new BusinessTransactionContext(null, null, Collections.<ADataGathererConfig>emptyList(), null, null);

    private final TransactionMonitor monitor;
    private final TransactionContext5 transaction;
    private final List<ADataGathererConfig> dataGatherers;
    private final HttpRequestData request;
    private final Object responseData;

    public BusinessTransactionContext(TransactionMonitor monitor, TransactionContext5 transaction,
                                      List<ADataGathererConfig> dataGatherers, HttpRequestData request, Object responseData) {
        this.monitor = monitor;
        this.transaction = transaction;
        // A null list becomes an immutable empty one, so toString can take its size without a null
        // check.
        this.dataGatherers = dataGatherers != null ? dataGatherers : Collections.<ADataGathererConfig>emptyList();
        this.request = request;
        this.responseData = responseData;
    }

    @Override
    public String toString() {
        // Each flag appears only when it applies: ", http" with a request, ", response" with
        // response data, and ", no monitor" when the monitor is null. For example, guid g with 2
        // gatherers, a request and a monitor gives "BusinessTransactionContext[g, 2 data
        // gatherers, http]".
        return "BusinessTransactionContext[" + (transaction != null ? transaction.getGuid() : "none") + ", "
                + dataGatherers.size() + " data gatherers" + (request != null ? ", http" : "")
                + (responseData != null ? ", response" : "") + (monitor != null ? "" : ", no monitor") + "]";
    }
}
