/*
 * Exit-call record that keeps the published event for the snapshot detail. It works out the broker
 * name from the client's runtime class once, at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;

/**
 * The record of an event published through a webMethods Broker client (WebMethodsBrokerExitInterceptor). The
 * broker's own accessors are read under hidden names, so the broker is known by its client: the client's class
 * names the call, as a WebSocket call is named by its sender's class.
 */
public class WebMethodsBrokerTransactionState extends TransactionRecord {

    private final Object event;
    private final String brokerName;

    public WebMethodsBrokerTransactionState(AbstractExitPointInterceptor source, Object event, Object client) {
        super(source);
        this.event = event;
        // The class name is taken once here, so later changes to the client do not affect it. A
        // null client gives a null name.
        this.brokerName = client != null ? client.getClass().getName() : null;
    }

    public String getBrokerName() {
        return brokerName;
    }

    /** The detail shown for the call in a snapshot: the published event. */
    public String getDetail() {
        // toString runs each time the detail is asked for, so the text reflects the event's state
        // at that moment. A null event gives null.
        return event != null ? event.toString() : null;
    }
}
