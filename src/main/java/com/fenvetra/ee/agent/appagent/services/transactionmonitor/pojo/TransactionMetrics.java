/*
 * Bundles an information point's four fixed counters, set once at construction, with two maps of
 * per-value metrics. The maps are keyed by the gathered value's name, start empty and grow only
 * through the put methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The metrics of an information point: its calls, response time and errors, plus the average and per-minute
 * metrics of each value the point gathers, by the gathered value's name.
 */
public class TransactionMetrics {

    public final AggregatedMetric callCounter;
    public final AggregatedMetric timeCounter;
    public final AggregatedMetric stallCounter;
    public final AggregatedMetric errorCounter;
    /**
     * Concurrent maps let many threads read and add without locking. Like any ConcurrentHashMap,
     * they reject null names and null metrics.
     */
    private final ConcurrentHashMap<String, AggregatedMetric> averageResponseTimes = new ConcurrentHashMap<String, AggregatedMetric>();
    private final ConcurrentHashMap<String, AggregatedMetric> callsPerMin = new ConcurrentHashMap<String, AggregatedMetric>();

    public TransactionMetrics(AggregatedMetric callCounter, AggregatedMetric timeCounter, AggregatedMetric stallCounter,
                              AggregatedMetric errorCounter) {
        this.callCounter = callCounter;
        this.timeCounter = timeCounter;
        this.stallCounter = stallCounter;
        this.errorCounter = errorCounter;
    }

    public AggregatedMetric getAverageResponseTime(String name) {
        return averageResponseTimes.get(name);
    }

    /**
     * A put for a name already present replaces its metric, so when two threads race to put, the
     * one that came last wins.
     */
    public void putAverageResponseTime(String name, AggregatedMetric metric) {
        averageResponseTimes.put(name, metric);
    }

    public AggregatedMetric getCallsPerMin(String name) {
        return callsPerMin.get(name);
    }

    public void putCallsPerMin(String name, AggregatedMetric metric) {
        callsPerMin.put(name, metric);
    }
}
