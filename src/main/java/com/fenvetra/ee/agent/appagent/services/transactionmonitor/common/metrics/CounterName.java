/*
 * Holds one counter's metric name as a string fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The metric name of one information point counter.
 */
final class CounterName {

    final String name;

    CounterName(String name) {
        this.name = name;
    }
}
