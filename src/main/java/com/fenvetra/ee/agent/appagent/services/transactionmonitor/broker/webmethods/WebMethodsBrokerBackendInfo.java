/*
 * Named custom exit-call processor whose name is the broker name held by a
 * WebMethodsBrokerTransactionState record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NamedCustomExitCallProcessor;

/**
 * The backend of an event published to a webMethods Broker (WebMethodsBrokerExitInterceptor): a custom exit call
 * named, and identified, by the broker its record names ({@link WebMethodsBrokerTransactionState}).
 */
public class WebMethodsBrokerBackendInfo extends NamedCustomExitCallProcessor {

    @Override
    protected String nameOf(TransactionRecord record) {
        // Any other record type, or a record built with a null client, yields null as the name.
        return record instanceof WebMethodsBrokerTransactionState
                ? ((WebMethodsBrokerTransactionState) record).getBrokerName() : null;
    }
}
