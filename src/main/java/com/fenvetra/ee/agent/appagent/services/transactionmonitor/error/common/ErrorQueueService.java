/*
 * Accepts error records on their way to the ErrorCollector and decides whether each one enters a
 * bounded blocking queue. The constructor builds the queue, the collector that shares it, a
 * metrics reporter and an ErrorRules monitor, then schedules the collector plus an IdleTask.
 * enqueue checks free capacity and lets the current transaction veto the record. It then consults
 * the collector's limit and drop flags before offering, and accepted records with id -1 get an id
 * from the collector. Warnings for a full queue and for a rejection are each logged once, guarded
 * by volatile flags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ErrorRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetricsCollector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ErrorQueueService
  implements DiagnosticSink
{
  private static Logger LOG = Logger.getLogger(decode(toChars("")));
  /**
   * Values are in seconds. The short constructor passes initialDelay as both the first delay and
   * the repeat interval of the collector task, so period is used only for the IdleTask schedule.
   */
  private static long initialDelay = 10L;
  private static long period = 60L;
  /**
   * Default queue bound: once 5000 records are waiting, enqueue returns false without offering.
   */
  private static int queueCapacity = 5000;
  private final BlockingQueue<ErrorRecord> queue;
  private final ErrorCollector dispatcher;
  private final ErrorMetricsReporter channelListener;
  private final ErrorRules safetyMonitor;
  private final IgnoredErrorFilter configWatcher;
  TransactionMonitor transactionMonitorService;
  /**
   * One-shot flags: the first full-queue event and the first rejection each log once, after which
   * the flag stays false. Nothing in this class sets them back to true.
   */
  volatile boolean warnOnQueueFull = true;
  volatile boolean warnOnReject = true;

  /**
   * Delegates with initialDelay (10 seconds) as both delay and interval, and with queueCapacity as
   * the capacity.
   */
  ErrorQueueService(IConfigManager configManager, CommonServices commonServices, EnvironmentInfo environmentInfo, TransactionMonitor agentContext, HttpStatusCounter httpStatusCounter)
  {
    this(configManager, commonServices, environmentInfo, initialDelay, initialDelay, queueCapacity, agentContext, httpStatusCounter);
  }

  ErrorQueueService(IConfigManager configManager, CommonServices commonServices, EnvironmentInfo environmentInfo, long delay, long interval, int capacity, TransactionMonitor agentContext, HttpStatusCounter httpStatusCounter)
  {
    this.configWatcher = new IgnoredErrorFilter(configManager);
    // The capacity is fixed once here; ArrayBlockingQueue throws IllegalArgumentException for a
    // capacity below 1.
    this.queue = new ArrayBlockingQueue(capacity);
    // The collector receives this same queue instance, so records offered here reach it.
    this.dispatcher = new ErrorCollector(this.queue, configManager.getIConfigChannel(), commonServices, agentContext, environmentInfo, httpStatusCounter);
    this.transactionMonitorService = agentContext;
    this.channelListener = new ErrorMetricsReporter(configManager.getIConfigChannel(), this.dispatcher, environmentInfo);

    this.safetyMonitor = new ErrorRules(configManager, this.dispatcher, environmentInfo);

    // Scheduling starts inside the constructor. With the short constructor, the collector first
    // runs after 10 seconds and then every 10 seconds, and IdleTask runs every 60 seconds.
    environmentInfo.schedule(this.dispatcher, delay, interval, AgentTimeUnit.SECONDS);
    environmentInfo.schedule(new IdleTask(this, this.dispatcher), period, period, AgentTimeUnit.SECONDS);

    LOG.info(strings[3]);
  }

  public ErrorRules getSafetyMonitor()
  {
    return this.safetyMonitor;
  }

  public ErrorCollector getDispatcher()
  {
    return this.dispatcher;
  }

  /**
   * Clears pending records first, then resets the collector, flushes the reporter and resets the
   * rules. The warn-once flags are left unchanged.
   */
  public void reset()
  {
    this.queue.clear();
    this.dispatcher.reset();
    this.channelListener.flush();
    this.safetyMonitor.reset();
  }

  public void stop() {
    this.safetyMonitor.stop();
  }

  /**
   * Both setters replace static state in ErrorRecorder, so the new matchers apply to every
   * ErrorRecorder caller, not only to this instance.
   */
  void addStringMatches(String[] names, StringMatch[] stringMatches)
  {
    ErrorRecorder.pushContext(names, stringMatches);
  }

  void setStringMatches(StringMatch[] stringMatches)
  {
    ErrorRecorder.setMatchers(stringMatches);
  }

  boolean submit(ErrorRecord errorRecord) {
    return enqueue(errorRecord);
  }

  /**
   * Checks run in this order: free capacity, transaction veto, collector limit, drop mode, then
   * offer. Each early exit returns false without queuing the record. Agent-internal errors and
   * errors raised outside a transaction skip the transaction step.
   */
  private boolean enqueue(ErrorRecord errorRecord)
  {
    if (this.queue.remainingCapacity() == 0) {
      warnQueueFull(errorRecord);
      return false;
    }TransactionContext5 transactionContext = this.transactionMonitorService.getCurrentTransaction();
    TransactionContext3 executionContext = this.transactionMonitorService.getThreadContext();

    if ((transactionContext != null) && (errorRecord.getErrorType() != ErrorType.AGENT_INTERNAL_ERROR))
    {
      // getThreadContext is dereferenced without a check, so it must be non-null whenever a
      // current transaction exists.
      ServiceEndpointMetricsCollector serviceEndpointMetricsCollector = executionContext.getEndpointCollector();
      if (serviceEndpointMetricsCollector != null) {
        serviceEndpointMetricsCollector.onTransactionEnd(errorRecord);
      }
      // The transaction can refuse the error, in which case it is not queued. The endpoint
      // collector has already been notified above by then.
      if (!transactionContext.acceptError(errorRecord))
      {
        return false;
      }
    }

    // isQueueFull asks the collector whether its limit is reached; it does not look at the queue's
    // size. This makes it a separate test from the capacity check at the top.
    if (isQueueFull()) {
      warnRejected(errorRecord);
      return false;
    }

    // In drop mode the record is not queued. markDropped tags it with SUPPRESSED_ID only if the
    // collector has no id for it.
    if (isDropping()) {
      markDropped(errorRecord);
      return false;
    }
    // offer does not block. Another thread can fill the queue between the capacity check and this
    // call, so a false result is still handled.
    boolean offered = this.queue.offer(errorRecord);
    if (!offered)
    {
      warnQueueFull(errorRecord);
      if(!AgentFlags.active)return offered;
    }

    // -1 marks a record without an id. Only such records are given the collector's id, and this
    // happens after the record is already in the queue.
    if (errorRecord.getId() == -1L)
      errorRecord.setId(this.dispatcher.getErrorId(errorRecord));
    return offered;
  }

  public boolean isQueueFull()
  {
    return this.dispatcher.isLimitReached();
  }

  public boolean isDropping()
  {
    return this.dispatcher.isInitialLogged();
  }

  private void warnQueueFull(ErrorRecord errorRecord)
  {
    if (this.warnOnQueueFull)
    {
      this.warnOnQueueFull = false;
      // Logs the queue contents, rendered by CollectionUtils2, together with the record that did
      // not fit.
      LOG.info(strings[0] + CollectionUtils2.toDisplayString(this.queue) + strings[1] + errorRecord);
    }
  }

  private void markDropped(ErrorRecord errorRecord)
  {
    // A negative id from the collector means it has none for this record; the record then gets
    // ErrorCollector.SUPPRESSED_ID. Otherwise its id is left as it is.
    if (this.dispatcher.getErrorId(errorRecord) < 0L)
      errorRecord.setId(ErrorCollector.SUPPRESSED_ID);
  }

  private void warnRejected(ErrorRecord errorRecord)
  {
    if (this.warnOnReject)
    {
      this.warnOnReject = false;
      LOG.info(strings[2] + errorRecord);
    }
  }

  public Map<String, Long> getStatistics()
  {
    return this.dispatcher.getRegisteredIds();
  }

  /**
   * Bypasses the queue and hands the record straight to the collector.
   */
  public void process(ErrorRecord errorRecord)
  {
    this.dispatcher.recordError(errorRecord);
  }

  long getCount(int code) {
    return this.dispatcher.getIdForCode(code);
  }

  HttpErrorGroup getStats(int code)
  {
    return this.dispatcher.createGroup(code);
  }

  // Single-character strings get an extra XOR before decoding.
  private static char[] toChars(String value)
  {
    // A one-character input is XORed with 0x55 here and again in decode; longer inputs pass
    // through unchanged. Only the new array returned by toCharArray is modified.
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x55;
    }
    return chars;
  }

  /**
   * Transforms the array in place with keys 113, 6, 2, 61 and 85, cycling by index % 5; for
   * example, index 6 uses 6 % 5 = 1, so key 6. The result is interned.
   */
  private static String decode(char[] chars)
  {
    int length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 113;
          break;
      case 1:
          key = 6;
          break;
      case 2:
          key = 2;
          break;
      case 3:
          key = 61;
          break;
      default:
          key = 85;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Declared after LOG, but decode is a static method, so LOG's initializer can call it before
   * this array is assigned.
   */
  private static final String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
}
