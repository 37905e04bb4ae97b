/*
 * Compares header names without regard to case, so "Content-Type" and "content-type" are one key
 * in a sorted map. The interceptor is kept only to name the comparator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import java.util.Comparator;

/**
 * Orders the header names of a Synapse message's transport header map as HTTP compares them: without regard to case
 * (the map a {@link SynapseCorrelationInterceptor} creates when the message has none).
 */
class KeyComparator implements Comparator<String> {

    private final SynapseCorrelationInterceptor interceptor;

    KeyComparator(SynapseCorrelationInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public int compare(String first, String second) {
        if (first == null || second == null) {
            // Null sorts before any name and two nulls compare equal, which keeps the order
            // consistent.
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return first.compareToIgnoreCase(second);
    }

    @Override
    public String toString() {
        return "header names of " + interceptor.getName();
    }
}
