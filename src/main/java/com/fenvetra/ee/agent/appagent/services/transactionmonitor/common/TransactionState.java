/*
 * Carries per-transaction outcome state: a synchronized list of error records whose first entry
 * names the outcome, the async processing counter and the exit-call properties. For proxied
 * transactions it also holds a start time and an atomic error count. recordTiming turns that count
 * and a duration into metric updates on a business transaction, asking the monitor's threshold
 * evaluator whether the time was slow.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The outcome-related state of a transaction: its errors and the asynchronous work it accounts for. */
public class TransactionState {

    /**
     * Final and created with the state, so getErrorInfo never returns null; the other two fields
     * stay null until set.
     */
    private final ErrorList errorInfo = new ErrorList();
    private AsyncProcessingTimeCounter asyncCounter;
    private ExitCallProperties exitCallProperties;

    public boolean hasErrorInfo() {
        return !errorInfo.isEmpty();
    }

    public ErrorList getErrorInfo() {
        return errorInfo;
    }

    public AsyncProcessingTimeCounter getAsyncCounter() {
        return asyncCounter;
    }

    public void setAsyncCounter(AsyncProcessingTimeCounter asyncCounter) {
        this.asyncCounter = asyncCounter;
    }

    public ExitCallProperties getExitCallProperties() {
        return exitCallProperties;
    }

    public void setExitCallProperties(ExitCallProperties exitCallProperties) {
        this.exitCallProperties = exitCallProperties;
    }

    /** The errors of a transaction, in the order they were seen; the first one names the outcome. */
    public static final class ErrorList {

        /**
         * Starts with room for one record and grows as more arrive.
         */
        private final List<ErrorRecord> records = new ArrayList<ErrorRecord>(1);

        /**
         * Every method locks the list, so errors can be added by one thread while another reads.
         */
        public synchronized void add(ErrorRecord record) {
            records.add(record);
        }

        public synchronized boolean contains(ErrorRecord record) {
            return records.contains(record);
        }

        public synchronized boolean isEmpty() {
            return records.isEmpty();
        }

        public synchronized Collection<ErrorRecord> getErrorRecords() {
            // Returns a copy, so callers can iterate without the lock while adds continue.
            return new ArrayList<ErrorRecord>(records);
        }

        public synchronized String getName() {
            // Null when no error was recorded, else the first record's details.
            return records.isEmpty() ? null : records.get(0).getDetails();
        }
    }

    // proxy: a language agent's transaction, as its agent reported it when it ended (AgentProxyService.processBTDetails):
    // when it started, its errors, and its time, which recordTiming counts in its business transaction's metrics.
    private volatile long startTime;
    private final ErrorStats errorStats = new ErrorStats();

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public ErrorStats getErrorStats() {
        return errorStats;
    }

    /**
     * Counts the transaction in the metrics of a business transaction (the transaction's own when bt is null): its
     * time, its errors, and whether it was slow or very slow against that business transaction's thresholds.
     */
    public void recordTiming(TransactionContext5 transaction, BusinessTransaction2 bt, int timeTakenMs) {
        // The transaction must be non-null when bt is null, because its business transaction is
        // then used.
        BusinessTransaction2 target = bt != null ? bt : transaction.getBusinessTransaction();
        MetricAggregator metrics = target.getMetrics();
        metrics.getResponseTimeMetric().addValue(timeTakenMs);
        // The error counter gets the whole count at once, and only when there was an error: 2
        // errors add 2, none adds nothing.
        if (errorStats.getCount() > 0) {
            metrics.getErrorCounter().addValue(errorStats.getCount());
        }
        ThresholdResult result = TransactionMonitorService3.getTransactionMonitor().getThresholdEvaluator().compare(target, timeTakenMs);
        // The two outcomes are exclusive: an extremely slow transaction counts only as very slow,
        // never also as slow, and any other result counts as neither.
        if (result.getResult() == ThresholdCompareResult.Result.EXTREMELY_SLOW) {
            metrics.getVerySlowCounter().addValue(1L);
        } else if (result.getResult() == ThresholdCompareResult.Result.SLOW) {
            metrics.getSlowCounter().addValue(1L);
        }
    }

    /** The errors a transaction's agent counted. */
    public static final class ErrorStats {
        /**
         * Atomic, so concurrent increments are not lost without a lock.
         */
        private final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();

        public void increment() {
            count.incrementAndGet();
        }

        public int getCount() {
            return count.get();
        }
    }
}
