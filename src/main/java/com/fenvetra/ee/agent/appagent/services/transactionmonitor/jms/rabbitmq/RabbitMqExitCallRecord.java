/*
 * Captures a publish call's channel and its first two arguments when the record is built. It also
 * keeps room for backend properties that are worked out later and cached on the record. The
 * arguments are taken by position only, and nothing checks their types.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;

import java.util.Map;

/**
 * The record of one Channel.basicPublish(exchange, routingKey, ...): the channel, the exchange and routing key the
 * backend is named from, and the backend properties once they were read.
 */
public class RabbitMqExitCallRecord extends TransactionRecord {
    private final Object channel;
    private final Object exchange;
    private final Object routingKey;
    private Map<String, String> cachedProperties;

    public RabbitMqExitCallRecord(AbstractExitPointInterceptor interceptor, Object channel, Object[] args) {
        super(interceptor);
        this.channel = channel;
        // Absent arguments give null instead of an exception. A null or zero-length array leaves
        // both values null, and a one-element array such as {"orders"} sets only the exchange.
        this.exchange = args != null && args.length > 0 ? args[0] : null;
        this.routingKey = args != null && args.length > 1 ? args[1] : null;
    }

    public Object getInvokedObject() {
        return channel;
    }

    public Object getExchange() {
        return exchange;
    }

    public Object getRoutingKey() {
        return routingKey;
    }

    public Map<String, String> getCachedProperties() {
        return cachedProperties;
    }

    public void setCachedProperties(Map<String, String> cachedProperties) {
        this.cachedProperties = cachedProperties;
    }
}
