/*
 * Periodic task that scans the active-request map and flags requests running too long for their
 * business transaction's response-time statistics. run checks that the agent is initialized and
 * enabled, then checkTransactions computes each entry's elapsed time and asks evaluateStall for a
 * STALL or ABANDONED verdict, with computeStallThreshold deriving the cut-off from average and
 * standard deviation. Stalled requests get a stall message and possibly a snapshot, gated per
 * business-transaction id by the stall RequestCounter. Abandoned requests are removed from the
 * map, counted as stall, error and response time, passed to the transaction monitor and then sent
 * to Observers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSnapshotRecorder;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

import java.util.Observable;

public class StallMonitorTask
  extends Observable
  implements Task
{
  private static final String[] strings;
  private static final Logger logger;
  private static final boolean enabled = true;
  /**
   * Same value as the 5000 ms that checkTransactions compares elapsed time against before
   * evaluating thresholds.
   */
  public static final int minElapsedMillis = 5000;
  private static final int defaultTimeoutMillis = 45000;
  /**
   * Thirty minutes, the same figure evaluateStall uses as its absolute abandon cut-off.
   */
  private static final int abandonMillis = 1800000;
  /**
   * Maps each active context to its timing record (start time, subtracted elapsed time, thread,
   * call context); abandoned entries are removed from it by this task.
   */
  private final ActiveRequestMap<TransactionContext5, ThreadTimingRecord> transactions;
  private final IConfigurationChannel configChannel;
  /**
   * Gates stall snapshots per business-transaction id through isFull, isAvailable and tryAcquire.
   */
  private final RequestCounter stallFilter;
  /**
   * Gates abandon snapshots per business-transaction id, separately from the stall gate.
   */
  private final RequestCounter abandonFilter;
  private final ThresholdProvider thresholdProvider;
  private final SnapshotManager snapshotService;
  
  public StallMonitorTask(ActiveRequestMap<TransactionContext5, ThreadTimingRecord> transactions, IConfigurationChannel configChannel, ThresholdProvider thresholdProvider, SnapshotManager snapshotService)
  {
    this.transactions = transactions;
    this.configChannel = configChannel;
    this.stallFilter = RequestCounter.getStall();
    this.abandonFilter = RequestCounter.getAbandoned();
    this.thresholdProvider = thresholdProvider;
    this.snapshotService = snapshotService;
  }
  
  private void checkTransactions()
  {
    // Read once so the whole pass follows one value of the flag.
    boolean alternateFlow = AgentFlags.alternateFlow;
    
    HotspotService hotspotService = this.snapshotService.getHotspotService();
    JavaSpecificIterator iterator = this.transactions.keyIterator();
    while (iterator.hasNext())
    {
      TransactionContext5 transactionContext = (TransactionContext5)iterator.next();
      BusinessTransaction2 businessTransaction = transactionContext.getBusinessTransaction();
      // break check ends the work for this entry after an abandonment, so the STALL branch never
      // runs for an entry just removed.
      check:
      {
        if ((businessTransaction != null) && (businessTransaction.isStallMonitoringEnabled()))
        {
          if (logger.isTraceEnabled()) {
            logger.trace(strings[23] + businessTransaction.getName() + "");
          }
          ThreadTimingRecord timingRecord = this.transactions.get(transactionContext);
          if ((timingRecord == null) && (!alternateFlow)) {
            continue;
          }
          // Time since start minus the record's elapsed time, cast to int; for example, now
          // 100000, start 40000 and recorded 10000 give 50000 ms.
          int elapsed = (int)(Clock.now() - timingRecord.getStartTime() - timingRecord.getElapsedTime());
          if ((elapsed < 5000) && (!alternateFlow)) {
            continue;
          }
          ThresholdResult result = evaluateStall(businessTransaction, elapsed);
          if ((result == null) && (!alternateFlow)) {
            continue;
          }
          if (result.getResult() == ThresholdCompareResult.Result.ABANDONED)
          {
            logger.info(strings[21] + transactionContext + strings[24] + timingRecord);
            
            // A snapshot is reported only when the abandon gate is not available for this id and
            // tryAcquire then succeeds.
            if ((!this.abandonFilter.isAvailable(businessTransaction.getId())) && (this.abandonFilter.tryAcquire(businessTransaction.getId())))
            {
              // Uses the existing snapshot's start time if there is one, otherwise the current
              // time.
              long snapshotTime = transactionContext.hasSnapshot() ? transactionContext.getSnapshot().getStartTime() : Clock.now();
              String message = result.getMessage();
              // Elapsed time goes into the message in whole seconds, so 61500 ms gives 61.
              String snapshotMessage = strings[22] + elapsed / 1000 + strings[18] + message;
              
              this.snapshotService.reportStallSnapshot(transactionContext, timingRecord.getCallContext(), this.configChannel, timingRecord.getThread(), snapshotMessage, elapsed, false, snapshotTime, elapsed);
              
              // A second report with the flag true and -1 is made only if no stall report has
              // marked this record.
              if (!timingRecord.isMarked()) {
                this.snapshotService.reportStallSnapshot(transactionContext, timingRecord.getCallContext(), this.configChannel, timingRecord.getThread(), result.getMessage(), elapsed, true, snapshotTime, -1);
              }
            }
            // Removed before metrics are recorded, so later passes no longer see this request.
            this.transactions.remove(transactionContext);
            TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
            // Metrics count only for monitored contexts; the monitored recorder gets every such
            // call, while the general recorder skips background and continuation contexts.
            if (transactionContext.isMonitored())
            {
              transactionContext.getBusinessTransaction().getMetrics().getStallCounter().addValue(1L);
              transactionContext.getBusinessTransaction().getMetrics().getErrorCounter().addValue(1L);
              transactionContext.getBusinessTransaction().getMetrics().getResponseTimeMetric().addValue(elapsed);
              MetricsRecorder metricsRecorder2 = transactionMonitor.getMonitoredMetricsRecorder();
              metricsRecorder2.recordCall(elapsed, transactionContext);
              metricsRecorder2.recordStall();
              if ((!transactionContext.isBackground()) && (!transactionContext.isContinuation()))
              {
                MetricsRecorder metricsRecorder = transactionMonitor.getMetricsRecorder();
                metricsRecorder.recordCall(elapsed, transactionContext);
                metricsRecorder.recordStall();
              }
            }
            transactionMonitor.onTransactionAbandoned(transactionContext, timingRecord);
            // setChanged must precede notifyObservers, or Observable sends nothing; observers
            // receive the abandoned context.
            setChanged();
            notifyObservers(transactionContext);
            if (!alternateFlow) {
              break check;
            }
          }
          if (result.getResult() == ThresholdCompareResult.Result.STALL)
          {
            if (logger.isDebugEnabled()) {
              logger.debug(strings[17] + businessTransaction.getName() + strings[20] + elapsed + strings[19]);
            }
            // The stall message is set again on every pass while the request stays over the
            // threshold.
            transactionContext.setStallMessage(result.getMessage());
            
            long businessTransactionId = businessTransaction.getId();
            // tryAcquire comes last in this chain, so the gate is taken only when there is no
            // snapshot, the gate is not full and not available, and hotspot tracking is off for
            // this id.
            if ((!transactionContext.hasSnapshot()) && (!this.stallFilter.isFull()) && (!this.stallFilter.isAvailable(businessTransaction.getId())) && (!hotspotService.isTracked(businessTransactionId)) && (this.stallFilter.tryAcquire(businessTransaction.getId()))) {
              markStalled(transactionContext, timingRecord.getCallContext(), businessTransaction, elapsed, result.getMessage());
            }
            // setMarked makes this a one-time report per record; it requires a snapshot or hotspot
            // tracking of the id.
            if ((!timingRecord.isMarked()) && ((transactionContext.hasSnapshot()) || (hotspotService.isTracked(businessTransactionId))))
            {
              this.snapshotService.reportStallSnapshot(transactionContext, timingRecord.getCallContext(), this.configChannel, timingRecord.getThread(), result.getMessage(), elapsed, true, transactionContext.getStartTime(), -1);
              
              timingRecord.setMarked(true);
            }
          }
        }
      }
      if (alternateFlow) {
        break;
      }
    }
  }
  
  /**
   * Returns null until metrics are ready and a configuration with a positive multiplier exists.
   * With more than two samples, elapsed above six times the threshold is ABANDONED and above it is
   * STALL; with threshold 2000 ms, 12500 is abandoned, 5000 is stalled and 1500 gives null. With
   * two or fewer samples, only the 1800000 ms absolute cut-off can produce ABANDONED.
   */
  public ThresholdResult evaluateStall(BusinessTransaction2 businessTransaction, int elapsed)
  {
    MetricAggregator metrics = businessTransaction.getMetrics();
    
    boolean debugEnabled = logger.isDebugEnabled();
    if (metrics.isReady())
    {
      StallConfiguration configuration = businessTransaction.getMetrics().getStallConfiguration();
      if (debugEnabled) {
        logger.debug(strings[12] + businessTransaction + " " + configuration);
      }
      if ((configuration != null) && (configuration.getAbsoluteTimeInSecs() > 0))
      {
        if (logger.isTraceEnabled()) {
          logger.trace(strings[16]);
        }
        // A positive absolute time forces the multiplier to 300 on the configuration object
        // itself, so the check below then passes.
        configuration.setBtSLAViolationMultiplier(300);
      }
      if ((configuration != null) && (configuration.getBtSLAViolationMultiplier() > 0))
      {
        AggregatedMetric aggregate = metrics.getResponseTimeMetric();
        if (debugEnabled) {
          logger.debug(strings[14] + aggregate.getCount());
        }
        // At least three samples are needed before the average and deviation are used.
        if (aggregate.getCount() > 2)
        {
          float threshold = computeStallThreshold(configuration, aggregate);
          
          if (debugEnabled) {
            logger.debug(strings[11] + threshold + strings[5] + elapsed);
          }
          // Far beyond the stall threshold the transaction is treated as abandoned
          if (elapsed > 6.0F * threshold)
          {
            if (debugEnabled) {
              logger.debug(strings[8]);
            }
            String message = strings[7] + threshold + strings[13] + aggregate.getStandardDeviation() + strings[10] + aggregate.getAverage();
            // The float threshold is truncated to int for the reported thresholds, so 2000.9
            // becomes 2000.
            BTCurrentMinuteThresholds thresholds = buildThresholds(businessTransaction, (int)threshold, message);
            
            return new ThresholdResult(ThresholdCompareResult.Result.ABANDONED, message, thresholds);
          }
          if (elapsed > threshold)
          {
            if (debugEnabled) {
              logger.debug(strings[9]);
            }
            String message = strings[6] + threshold + strings[13] + aggregate.getStandardDeviation() + strings[10] + aggregate.getAverage();
            BTCurrentMinuteThresholds thresholds = buildThresholds(businessTransaction, (int)threshold, message);
            
            return new ThresholdResult(ThresholdCompareResult.Result.STALL, message, thresholds);
          }
          if (!AgentFlags.alternateFlow) {
            return null;
          }
        }
        if (elapsed >= 1800000)
        {
          String message = strings[15];
          if (debugEnabled) {
            logger.debug(message + " " + businessTransaction);
          }
          return new ThresholdResult(ThresholdCompareResult.Result.ABANDONED, message, buildThresholds(businessTransaction, 1800000, message));
        }
      }
    }
    return null;
  }
  
  /**
   * Base threshold is average + deviation × multiplier; average 100, deviation 20 and multiplier 3
   * give 160. When deviation exceeds half the average, the multiplier is raised to at least 50 and
   * the smaller of average × multiplier and the base is returned: average 100, deviation 150 and
   * multiplier 300 give base 45100 against 30000, so 30000.
   */
  private float computeStallThreshold(StallConfiguration configuration, AggregatedMetric aggregate)
  {
    boolean debugEnabled = logger.isDebugEnabled();
    
    int multiplier = configuration.getBtSLAViolationMultiplier();
    float standardDeviation = aggregate.getStandardDeviation();
    float average = aggregate.getAverage();
    float threshold = average + standardDeviation * multiplier;
    if (debugEnabled) {
      logger.debug(strings[1] + standardDeviation + strings[0] + average + strings[4] + threshold);
    }
    // A widely spread response time caps the threshold at a multiple of the average
    if (standardDeviation > average / 2.0F)
    {
      if (multiplier < 50) {
        multiplier = 50;
      }
      float cappedThreshold = average * multiplier;
      if (debugEnabled) {
        logger.debug(strings[3] + cappedThreshold + strings[2] + threshold);
      }
      return cappedThreshold < threshold ? cappedThreshold : threshold;
    }
    return threshold;
  }
  
  /**
   * Deep-copies the provider's thresholds so setting the stall message leaves the provider's
   * object unchanged; when the provider has none, a new object is used.
   */
  private BTCurrentMinuteThresholds buildThresholds(BusinessTransaction2 businessTransaction, int threshold, String message)
  {
    BTCurrentMinuteThresholds providedThresholds = this.thresholdProvider.getThresholds(businessTransaction);
    BTCurrentMinuteThresholds thresholds;
    
    if (providedThresholds == null)
    {
      thresholds = new BTCurrentMinuteThresholds();
      if (AgentFlags.alternateFlow) {
        thresholds = providedThresholds.deepCopy();
      }
    }
    else
    {
      thresholds = providedThresholds.deepCopy();
    }
    thresholds.setStallMessage(message);
    
    return thresholds;
  }
  
  /**
   * Sets the message and attaches a stall call stack, then checks for a snapshot. If one is
   * present, it is marked stalled with the elapsed time, HTTP data is optionally recorded, and the
   * message is kept; otherwise the message is cleared again.
   */
  private void markStalled(TransactionContext5 transactionContext, TransactionContext4 callContext, BusinessTransaction2 businessTransaction, int elapsed, String message)
  {
    transactionContext.setStallMessage(message);
    
    TransactionMonitorService3.getTransactionMonitor().attachCallStack(transactionContext, CallStackCollector.STALL);
    if (transactionContext.hasSnapshot())
    {
      if (logger.isDebugEnabled()) {
        logger.debug(strings[27] + businessTransaction.getName() + strings[26] + message);
      }
      Snapshot snapshot = transactionContext.getSnapshot();
      snapshot.setStalled(true);
      snapshot.setExecutionTime(elapsed);
      if (TransactionMonitorService3.getTransactionMonitor().isHttpDataCollectionEnabled()) {
        HttpSnapshotRecorder.record(transactionContext, callContext);
      }
      if (!AgentFlags.alternateFlow) {
        return;
      }
    }
    transactionContext.setStallMessage((String)null);
  }
  
  public void run()
  {
    // Does nothing until the configuration channel is initialized and the agent is enabled.
    if (!this.configChannel.isInitializedAndAgentEnabled()) {
      return;
    }
    try
    {
      checkTransactions();
    }
    catch (Throwable throwable)
    {
      // Any Throwable from the scan is logged as a warning, so none escapes run.
      logger.warn(strings[25], throwable);
    }
  }
  
  static
  {
    // Message fragments built once at class load; the debug, info and warn calls above select them
    // by index.
    strings = new String[] { decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")), decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
      decodeString(encodeChars("")), decodeString(encodeChars("")),
      decodeString(encodeChars("")), decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")),
      decodeString(encodeChars("")), decodeString(encodeChars("")),
      decodeString(encodeChars("")), decodeString(encodeChars("")) };
    logger = Logger.getLogger(decodeString(encodeChars("")));
  }
  
  /**
   * Only a one-character input is changed, XORed with this class's own constant; any other length
   * comes back unchanged.
   */
  private static char[] encodeChars(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] = ((char)(chars[0] ^ 0x1A));
    }
    return chars;
  }
  
  /**
   * XORs each char in place with the key char at index j mod 5, then interns the resulting String.
   */
  private static String decodeString(char[] chars)
  {
    int length = chars.length;
    for (int j = 0; j < length; j++) {
      chars[j] = ((char)(chars[j] ^ "z]\032y\032".charAt(j % 5)));
    }
    return new String(chars).intern();
  }
}
