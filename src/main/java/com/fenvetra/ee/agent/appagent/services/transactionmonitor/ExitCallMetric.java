/*
 * Counts every recorded call and sends each report to both metric sets given to initialize, in
 * place of the single set the base class passes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;

/**
 * The timings of one exit call inside a transaction, reported both to the business transaction's metric set and
 * to the node-wide one.
 */
public class ExitCallMetric extends MethodEntryHandle {

    public final SimpleCounter callCounter = new SimpleCounter();
    private ExitPointMetricSet transactionMetrics;
    private ExitPointMetricSet globalMetrics;

    public ExitCallMetric() {
        super(null, false);
    }

    public boolean isInitialized() {
        return transactionMetrics != null || globalMetrics != null;
    }

    public void initialize(ExitPointMetricSet transactionMetrics, ExitPointMetricSet globalMetrics) {
        this.transactionMetrics = transactionMetrics;
        this.globalMetrics = globalMetrics;
    }

    @Override
    public synchronized void record(long timeNS, boolean eligible) {
        callCounter.incrementAndGet();
        super.record(timeNS, eligible);
    }

    @Override
    protected void report(ExitPointMetricSet unused, int calls) {
        // The set the base class passes is ignored. The same call count goes once into the
        // transaction's set and once into the node-wide set, and either set stays null until
        // initialize runs.
        super.report(transactionMetrics, calls);
        super.report(globalMetrics, calls);
    }
}
