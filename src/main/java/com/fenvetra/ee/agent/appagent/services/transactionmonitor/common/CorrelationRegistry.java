/*
 * Keeps, per transaction, a list of every correlation map registered for it, in registration
 * order; the same map registered twice appears twice.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The correlation maps that transactions carry, kept by transaction for as long as the transaction lives (weak
 * keys): registered when a request's snapshot context is built.
 */
public class CorrelationRegistry {

    private final Map<TransactionContext5, List<Map>> maps =
            Collections.synchronizedMap(new WeakHashMap<TransactionContext5, List<Map>>());

    public void register(TransactionContext5 transaction, Map correlationMap) {
        // The lookup and the insert must happen under one lock, or two threads could each create a
        // list and one list would be lost; synchronizing on the wrapper takes the same lock that
        // its own methods use.
        synchronized (maps) {
            List<Map> registered = maps.get(transaction);
            if (registered == null) {
                registered = new ArrayList<Map>();
                maps.put(transaction, registered);
            }
            registered.add(correlationMap);
        }
    }
}
