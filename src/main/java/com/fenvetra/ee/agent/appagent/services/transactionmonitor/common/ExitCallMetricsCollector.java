/*
 * Times one exit call and reports its cost. start() records a nanosecond start time and a
 * two-value thread-time snapshot, but only when an explicitly matched scoped intercept exists or
 * CPU monitoring is on for a monitored exit point or tracked transaction. stop() records the
 * elapsed time and an end snapshot. finish() reports the snapshot differences as averages through
 * the metrics reporter, logs when the limit is exceeded, and then flushes any accumulated network
 * and disk byte counts. The calls must run in the order start, stop, finish, since each later step
 * depends on flags and values set by the one before.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.PooledMetricValue;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggingFlagStore;
import com.fenvetra.ee.util.spi.ThreadTimeProvider;
import org.apache.log4j.Logger;

import java.util.List;

public class ExitCallMetricsCollector {

    public static final String loggerName;

    /**
     * Created in the static block once the logger name is assigned; used for the over-limit
     * messages in finish().
     */
    private static final Logger timingLogger;
    private static final Logger traceLogger;

    /**
     * Supplies the CPU-monitoring switch and the MetricReporter that receives every counter this
     * class records.
     */
    private final TransactionMonitor metricsSink;
    private final BusinessTransaction2 exitPoint;
    private final TransactionContext5 transaction;
    private final List<ExitPointDescriptor> collectors;

    /**
     * Nanosecond reading from the clock taken in start(); also printed in the negative-elapsed
     * warning.
     */
    private long startTime;
    private long elapsedTime;
    /**
     * Two-entry arrays filled by captureTimes(); finish() reports averages only when both are
     * non-null, which means start() and stop() both ran.
     */
    private long[] startSnapshot;
    private long[] endSnapshot;
    /**
     * Totals summed by the add methods and reported by finish() only when positive.
     */
    private int networkBytesRead;
    private int networkBytesWritten;
    private int diskBytesRead;
    private int diskBytesWritten;
    /**
     * These flags let start() and stop() each take effect once per instance and keep finish() from
     * reporting an unmeasured call.
     */
    private boolean started;
    private boolean stopped;

    /**
     * Provides a means of querying the performance timer
     */
    ThreadTimeProvider clock = LoggingFlagStore.getThreadTimeProvider();

    private static final String TAG;
    /**
     * Static, so it is shared by all instances: the over-limit warning is logged once per class
     * load, while later cases go only to debug output.
     */
    private static boolean warned;

    private static final String[] STRS;

    // Strings are decoded when the class is loaded
    static {
        String[] strs = new String[5];
        loggerName = xorDecode(xorChars(""));
        TAG = xorDecode(xorChars(""));
        strs[0] = xorDecode(xorChars(""));
        strs[1] = xorDecode(xorChars(""));
        strs[2] = xorDecode(xorChars(""));
        strs[3] = xorDecode(xorChars(""));
        strs[4] = xorDecode(xorChars(""));
        STRS = strs;
        // Must come after loggerName is assigned, since the static block runs its statements in
        // order and the logger would otherwise be created with a null name.
        timingLogger = Logger.getLogger(loggerName);
        traceLogger = Logger.getLogger(xorDecode(xorChars("")));
        warned = false;
    }

    public ExitCallMetricsCollector(TransactionMonitor metricsSink, BusinessTransaction2 exitPoint, TransactionContext5 transaction, List<ExitPointDescriptor> collectors)
    {
        this.metricsSink = metricsSink;
        this.exitPoint = exitPoint;
        this.transaction = transaction;
        this.collectors = collectors;
        this.started = false;
        this.stopped = false;
    }

    /**
     * Begins timing the execution of the exit call
     */
    public void start()
    {
        // A second start() or a disabled transaction leaves the first measurement, or no
        // measurement, in place.
        if (started || transaction.isDisabled())
        {
            return;
        }

        // If this condition fails, started stays false, so stop() returns at once and finish()
        // only flushes the byte counts.
        if (hasExplicitScopedIntercept() ||
                (metricsSink.isBTCPUMonitoringEnabled() && (exitPoint.isMonitored()
                        || transaction.isTracked())))
        {
            startTime = clock.nanoTime();
            started = true;

            if(traceLogger.isDebugEnabled()) {
                traceLogger.debug(STRS[0]
                    + Long.toString(startTime));
            }

            // Capture the starting thread times.
            startSnapshot = captureTimes();
        }
    }

    /**
     * Determines whether the transaction has a scoped intercept that was explicitly matched.
     */
    private boolean hasExplicitScopedIntercept()
    {
        // True only when a scoped intercept is present and was not matched implicitly.
        return transaction.getScopedIntercept() != null && !transaction.isImplicitMatch();
    }

    public void stop()
    {
        // Ignored unless start() took effect, and ignored on repeat calls, so the first stop fixes
        // the elapsed time.
        if (!started || stopped || transaction.isDisabled()) return;

        elapsedTime = clock.nanoTime() - startTime;
        stopped = true;

        endSnapshot = captureTimes();
    }

    /**
     * Finishes timing the current exit call and reports the averages to the controller.
     * @param slaMs the largest elapsed time in milliseconds for which the measured averages are reported
     */
    public void finish(int slaMs) {
        // The control flag is read once so every branch below sees the same value.
        boolean isInstrumented = AgentFlags.controlFlag;

        if(stopped && !transaction.isDisabled()) {
            if(slaMs > 0) {
                // A negative reading means the clock went backwards between start and stop; it is
                // logged and then treated as 0 ms.
                if (elapsedTime < 0) 
                {
                    String message = STRS[4]
                               + Long.toString(elapsedTime)
                               + STRS[2]
                               + Long.toString(startTime);

                    // With warnings suppressed the message goes to trace, and to warn only when
                    // the control flag is set.
                    if (com.fenvetra.ee.agent.appagent.kernel.AgentContext.getInstance().isWarningSuppressed())
                    {
                        traceLogger.trace(message);
                        if (isInstrumented) { traceLogger.warn(message); }
                    }
                    else 
                        traceLogger.warn(message);
                    elapsedTime = 0;
                    stopped = true;
                }

                // Convert elapsed time to MS
                int elapsedMs =
                   (int) (elapsedTime / 1000000L);

                checkSla:
                if(startSnapshot != null && endSnapshot != null) {
                    // With slaMs 5, a 2 ms call is reported with its real averages, while a 7 ms
                    // call skips the report and reaches the logging below.
                    if (elapsedMs <= slaMs) {
                        recordAverages(
                                elapsedMs,
                                (endSnapshot[0] - startSnapshot[0]),
                                (endSnapshot[1] - startSnapshot[1]));

                        // Leaving the labelled block skips the over-limit logging; with the
                        // control flag set, control continues into that logging even for calls
                        // within the limit.
                        if (!isInstrumented) 
                            break checkSla;
                    }

                    if(timingLogger.isDebugEnabled()) {
                        timingLogger.debug(STRS[1]
                                + elapsedMs
                                + STRS[3]
                                + slaMs);
                    }

                    // The check and set on the shared static flag are not synchronized, so
                    // concurrent instances may each log once before the flag is seen.
                    if(!warned) {
                        timingLogger.warn(STRS[1]
                                + elapsedMs
                                + STRS[3]
                                + slaMs);
                        warned = true;
                    }
                }

                // With the control flag set, a zero record is also issued after the block.
                if (isInstrumented)
                    recordAverages(0, 0, 0);
            }
            else
            {
                // A limit of 0 or less reports zeros for all three averages rather than measured
                // values.
                recordAverages(0, 0, 0);
            }
        }

        // Run whether or not timing happened, so byte counts are reported even for unmeasured
        // calls.
        flushNetworkBytesRead();
        flushNetworkBytesWritten();
        flushDiskBytesRead();
        flushDiskBytesWritten();
    }

    /**
     * Captures the current thread times through the performance timer. Called once when
     * the exit call starts and once when it stops.
     *
     * @return an array of 2 longs holding the captured times.
     */
    private long[] captureTimes()
    {
        long[] snapshot = new long[2];
        // The provider fills the array through the ThreadTimeCapture wrapper; finish() uses index
        // 0 and index 1 as the block and wait values.
        clock.captureBlockWaitCpu(Thread.currentThread(), new ThreadTimeCapture(snapshot));
        return snapshot;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void addNetworkBytesRead(int networkBytesRead) {
        this.networkBytesRead += networkBytesRead;
    }

    public void addNetworkBytesWritten(int networkBytesWritten) {
        this.networkBytesWritten += networkBytesWritten;
    }

    public void addDiskBytesRead(int diskBytesRead) {
        this.diskBytesRead += diskBytesRead;
    }

    public void addDiskBytesWritten(int diskBytesWritten) {
        this.diskBytesWritten += diskBytesWritten;
    }

    private void flushNetworkBytesRead() {
        if(networkBytesRead > 0) {
            recordCounter(BTPerformanceCounterType.NETWORK_BYTES_READ, this.networkBytesRead);
        }
    }

    private void flushNetworkBytesWritten() {
        if(networkBytesWritten > 0) {
            recordCounter(BTPerformanceCounterType.NETWORK_BYTES_WRITTEN, this.networkBytesWritten);
        }
    }

    private void flushDiskBytesRead() {
        if(diskBytesRead > 0) {
            recordCounter(BTPerformanceCounterType.DISK_BYTES_READ, this.diskBytesRead);
        }
    }

    private void flushDiskBytesWritten() {
        if(diskBytesWritten > 0) {
            recordCounter(BTPerformanceCounterType.DISK_BYTES_WRITTEN, this.diskBytesWritten);
        }
    }

    /**
     * Issues an error counter update for the specified counter type and the supplied value
     *
     * @param pmCounterType the performance counter type to update
     * @param counterValue the value to update that performance counter's current 
     *                     value by
     */
    private void recordCounter(BTPerformanceCounterType pmCounterType, int counterValue) {

        // With no exit point nothing is reported and the call is a no-op.
        if(exitPoint != null) {
            // Each value is keyed by the monitor's current metric timestamp, the counter type and
            // the collector list passed to the constructor.
            PooledMetricValue counterMetric =
                    PooledMetricValue.obtain(TransactionMonitorService3.getTransactionMonitor().getMetricTimestamp(), pmCounterType,
                                                collectors);
            metricsSink.getMetricsReporter().addErrorCounter(exitPoint, counterMetric, counterValue);
        }
    }

    /**
     * Issues an error counter update for each of the three average metrics -- CPU, block, and wait time
     *
     * @param averageTotalTime the value reported for the CPU used counter
     * @param averageBlockTime the value reported for the block time counter
     * @param averageWaitTime the value reported for the wait time counter
     */
    private void recordAverages(long averageTotalTime, long averageBlockTime, long averageWaitTime) {
        if(exitPoint != null) {
            MetricReporter reporter = metricsSink.getMetricsReporter();
            // A single timestamp is read once and shared by all three metrics, so they fall in the
            // same reporting interval.
            long timestamp = TransactionMonitorService3.getTransactionMonitor().getMetricTimestamp();

            PooledMetricValue cpuMetric =
                    PooledMetricValue.obtain(timestamp,
                                                BTPerformanceCounterType.AVERAGE_CPU_USED, 
                                                collectors);
            reporter.addErrorCounter(exitPoint, cpuMetric, averageTotalTime);

            PooledMetricValue blockMetric =
                    PooledMetricValue.obtain(timestamp,
                                                BTPerformanceCounterType.AVERAGE_BLOCK_TIME, 
                                                collectors);
            reporter.addErrorCounter(exitPoint, blockMetric, averageBlockTime);

            PooledMetricValue waitMetric =
                    PooledMetricValue.obtain(timestamp,
                                                BTPerformanceCounterType.AVERAGE_WAIT_TIME,
                                                collectors);
            reporter.addErrorCounter(exitPoint, waitMetric, averageWaitTime);

        }
    }

    /**
     * Only a one-character input has its character XORed with 0x58 here; longer inputs pass
     * through unchanged, and every input is then XORed again in xorDecode.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
    
        if (chars.length == 1) {
            chars[0] ^= 0x58;
        }
    
        return chars;
    }
    
    // XORs every char with a key chosen by its position modulo 5
    private static String xorDecode(char[] chars) {
        // The array is changed in place; for example, the character at index 7 uses 7 % 5 = 2 and
        // so key 18.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        
        // Interning returns the canonical pooled instance of the result.
        String ret = new String(chars).intern();
        return ret;
    }
}
