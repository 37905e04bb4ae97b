/*
 * Measures how long an asynchronous piece of work took and reports that time as a
 * business-transaction metric. The record is built with a start time. computeMetric is later
 * called with the exit call context: it stamps the end time and, when response-time reporting is
 * on and there is a business transaction with a positive duration, sends the duration to both the
 * metric reporter and the call recorder. Whether a call counts is gated by tryActivate from the
 * parent record, so a refused counter reports -1 and records nothing. Each instance also carries a
 * process-wide id and a priority that callers set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.PooledMetricValue;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import org.apache.log4j.Logger;

import java.util.ArrayList;

public class AsyncProcessingTimeCounter extends AbstractTimingRecord {

    static final Logger LOG = Logger.getLogger(decode(toChars("")));
    private static final String className = com.fenvetra.ee.agent.util.reflect.ReflectionUtil.getClassName(AsyncProcessingTimeCounter.class);
    private static final String[] ENCODED_STRINGS = new String[]{decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    public AsyncProcessingTimeCounter(long startTime, String componentName, IConfigurationChannel bundleConfig) {
        super(startTime, componentName, bundleConfig, 1);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public String getKind() {
        return className;
    }

    @Override
    public long computeMetric(MetricReporter metricReporter, MetricsRecorder metricsCallRecorder,
        TransactionMonitor agentExecutionEnvironment, ExitCallContext2 context) {

        // When tryActivate returns false the method stops here with -1, before the end time is
        // stamped, so a refused counter leaves its timing and every metric untouched.
        if (!tryActivate()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(ENCODED_STRINGS[1] + context.hashCode() + ENCODED_STRINGS[5]);
            }
            return -1L;
        }

        // The end time is stamped before the response-time switch is checked, so the record is
        // closed even when nothing is reported, and getDuration below reflects this call.
        updateEndTime(Clock.now());

        if (!TransactionMonitorService3.responseTimeEnabled) {
            return -1L;
        }

        final long pathTime = getDuration();

        BusinessTransaction2 businessTransaction = context.getBusinessTransaction();

        if (LOG.isDebugEnabled()) {
            LOG.debug(ENCODED_STRINGS[4] + context.hashCode() + ENCODED_STRINGS[2] + this);
        }

        // Both a business transaction and a duration above zero are required; a zero or negative
        // duration is handled like a missing transaction and yields -1.
        if (businessTransaction != null && pathTime > 0) {

            if (LOG.isDebugEnabled()) {
                LOG.debug(ENCODED_STRINGS[0] + pathTime + ENCODED_STRINGS[3] + businessTransaction.getName() + "");
            }

            // The call stack is copied before trimming so the context's own stack stays intact.
            // Dropping the last entry keys the metric on the path without its final frame: for
            // example [A, B, C] becomes [A, B], and an empty stack stays empty.
            ArrayList callStack = new ArrayList(context.getCallStack());
            if (callStack.size() > 0) {
                CollectionUtils2.removeAt(callStack, callStack.size() - 1);
            }
            long metricKey = TransactionMonitorService3.getComponentId();

            // The duration goes to the business transaction under the average async processing
            // time counter, keyed by the component id and the trimmed path, and the same value is
            // added to the call recorder.
            metricReporter.addErrorCounter(businessTransaction, new PooledMetricValue(metricKey,
                BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME, callStack), pathTime);

            metricsCallRecorder.recordDuration(pathTime);

        } else { return -1L; }

        return pathTime;

    }

    // First step of the string constant cipher: a single character is pre-masked.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4b;
        }
        return chars;
    }

    // XOR-decodes a string constant with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // The counter's id in the debug log and the priority the transaction's async configuration gives
    // it (TransactionContextUtil).
    private static final java.util.concurrent.atomic.AtomicLong ids = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Each instance takes the next value of the shared AtomicLong, so ids start at 1 and stay
     * unique across threads without locking.
     */
    private final long id = ids.incrementAndGet();
    /**
     * Volatile so that a value written by setPriority on one thread is visible to reads on other
     * threads.
     */
    private volatile int priority;

    public long getId() {
        return id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
