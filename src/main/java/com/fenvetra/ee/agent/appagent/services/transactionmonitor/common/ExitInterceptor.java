/*
 * Times a method call and reports it as an exit call of the current thread's business transaction.
 * The begin hook only returns a start timestamp as the ticket. The end hook finds the thread's
 * transaction and the `ExitPointState` bound to the instrumentation, then obtains the exit-call
 * record. On first use it borrows the superclass begin hook to create that record and caches it on
 * the state. It then reports duration and error metrics and, when the transaction has a snapshot,
 * records a snapshot exit call that is also cached on that state. Failures in the end hook are
 * logged, never rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetric;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.List;

public class ExitInterceptor extends CustomExitPointInterceptor {

  private static final Logger logger = Logger.getLogger(decode(prepare("")));
  private static final String name = decode(prepare(""));
  private static final String description = decode(prepare(""));
  /**
   * Fixed id taken from the ordinal of a registry enum constant, returned unchanged by
   * `getInterceptorId`.
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.TurboExitPointInterceptor.ordinal();
  /**
   * One shared zero-length array handed to every snapshot call built here.
   */
  private static final NameValuePair[] emptyProperties = new NameValuePair[0];
  private static final String[] strings;

  @Override
  public boolean shouldPassParamsToOnMethodBegin()
  {
    return false;
  }

  @Override
  public boolean shouldPassReturnValueToOnMethodEnd()
  {
    return false;
  }

  @Override
  public Object onMethodBeginTracked(Object invokedObject, String signature, String invokedMethod, Object[] params, int instrumentationId)
  {
    // The returned `Long` becomes the `ticket` in `onMethodEndTracked`; for example, a start of
    // 1000 and an end of 1250 give a duration of 250 ms.
    return Long.valueOf(HotspotConfig.currentTimeMillis());
  }

  private ExitPointState findExitPointContext(int instrumentationId)
  {
    // Scans the bindings in order and returns the first handle that is an `ExitPointState`, or
    // null when none is.
    InterceptorBinding[] bindings = ExitPointManager.lookupInstrumentation(instrumentationId).getBindings();
    for (int i = 0; i < bindings.length; i++) {
      InterceptorHandle handle = bindings[i].getHandle();
      if (handle instanceof ExitPointState) {
        return (ExitPointState) handle;
      }
    }
    return null;
  }

  // On first use, lets the superclass begin hook record the exit call and moves it onto the exit point state.
  private TransactionRecord resolveExitCallInfo(ExitPointState exitPointState, TransactionContext5 ctx, Object invokedObject, String signature, String invokedMethod, Object[] params, int instrumentationId) { if (exitPointState == null) {
      // Without a state there is nowhere to cache the record, so the caller stops without
      // reporting.
      return null;
    }
    TransactionRecord exitCall = exitPointState.getExitCall();
    if (exitCall == null) {
      // Called only for its effect of leaving a record on `ctx`, which is read back on the next
      // line.
      super.onMethodBeginTracked(invokedObject, signature, invokedMethod, params, instrumentationId);
      exitCall = ctx.getRecord();
      if (exitCall.getToComponentId() == null) {
        // A record with no target component id is neither cached nor removed from the context, and
        // the caller skips reporting.
        return null;
      }
      // Clearing the context's record keeps the `txCtx.getRecord() == null` branch in
      // `onMethodEndTracked` reachable on later calls, which then reuse the cached record.
      ctx.setRecord((TransactionRecord)null);
      exitPointState.setExitCall(exitCall);
      exitCall = exitPointState.getExitCall();
    }
    return exitCall; }

  @Override
  public void onMethodEndTracked(Object ticket, Object invokedObject, String signature, String invokedMethod, Object[] params, Throwable throwable, Object returnValue, int instrumentationId)
  {
    Level level = logger.getEffectiveLevel();
    // `Level.DEBUG.isGreaterOrEqual(level)` is true when the effective level is DEBUG or finer;
    // the level is read once and reused for every check below.
    boolean isDebugEnabled = Level.DEBUG.isGreaterOrEqual(level);
    boolean isTraceEnabled = Level.TRACE.isGreaterOrEqual(level);
    if (isTraceEnabled) logger.trace(new StringBuilder().append(strings[19]).append(invokedObject != null ? invokedObject.toString() : strings[12]).append(strings[18]).append(signature).append(strings[15]).append(invokedMethod).append(strings[13]).append(Integer.toString(instrumentationId)).toString());
    TransactionContext3 ctx = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
    TransactionContext5 txCtx = ctx.getTransaction();
    ExitCallContext metricsService = ctx.getExitCall();
    // With no transaction on the thread, per-thread state is cleaned up and nothing is reported.
    if (txCtx == null) {
      cleanupTransactionState();
      if (isDebugEnabled)
        logger.debug(new StringBuilder().append(strings[10]).append(signature).append(strings[16]).append(invokedMethod).toString());
      return;
    }
    if (shouldSkipExitCall(txCtx)) {
      if (isDebugEnabled) {
        logger.debug(strings[7]);
      }
      return;
    }
    try
    {
      // Reporting happens only when the transaction holds no record of its own; otherwise the call
      // is just traced.
      if (txCtx.getRecord() == null) {
        ExitPointState exitPointState = findExitPointContext(instrumentationId);
        TransactionRecord exitCall = resolveExitCallInfo(exitPointState, txCtx, invokedObject, signature, invokedMethod, params, instrumentationId);
        if (isTraceEnabled) logger.trace(new StringBuilder().append(strings[20]).append(txCtx).append(strings[11]).append(MethodExecutionEnvironment.toString(invokedObject, signature, invokedMethod, params, null, null)).append(strings[8]).append(exitCall).toString());
        if (exitCall == null) {
          if (isDebugEnabled)
            logger.debug(strings[17]);
          return;
        }
        int durationInMs = 0;
        // A ticket that is not a `Long` leaves the duration at 0; the millisecond difference is
        // narrowed to `int`.
        if ((ticket instanceof Long)) {
          durationInMs = (int)(HotspotConfig.currentTimeMillis() - ((Long)ticket).longValue());
        }
        // `durationInMs` goes in the tenth argument, which `reportExitCallMetricsInternal`
        // forwards to `recordExitCall`.
        reportExitCallMetricsInternal(txCtx, exitCall, metricsService, invokedObject, signature, invokedMethod, params, throwable, null, durationInMs, level);
        if ((txCtx != null) && (txCtx.hasSnapshot())) {
          // Reuses or builds the snapshot call cached on `exitPointState`, so its fields reflect
          // the first call seen for that state.
          SnapshotExitCall snapshotExitCall = createExitCall(exitPointState, signature, invokedMethod, exitCall);
          TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().recordSnapshotCall(txCtx, snapshotExitCall, getExitPointType(), exitCall);
        }
        return;
      }
      if (isTraceEnabled) logger.trace(new StringBuilder().append(strings[9]).append(txCtx).append(strings[11]).append(MethodExecutionEnvironment.toString(invokedObject, signature, invokedMethod, params, null, null)).append("").toString());
    } catch (Throwable t) {
      // Any failure is logged at error with the call, exit point type and transaction, and
      // swallowed so the instrumented method is unaffected.
      logger.error(new StringBuilder().append(strings[6]).append(MethodExecutionEnvironment.toString(invokedObject, signature, invokedMethod, params, null, null)).append(strings[14]).append(getExitPointType()).append(strings[5]).append(txCtx).toString(), t);
    }
  }

  @Override
  protected void reportExitCallMetricsInternal(TransactionContext5 currTxContext, TransactionRecord exitCall, ExitCallContext metricService, Object invokedObject, String signature, String invokedMethod, Object[] params, Throwable throwable, Object returnValue, int instrumentationId, Level currLoggingLevel)
  {
    try { List cluster = currTxContext.getCluster();
      BusinessTransaction2 bt = currTxContext.getBusinessTransaction();
      // Nothing is recorded unless the transaction has a business transaction; `normalize` below
      // feeds only the debug message.
      if (bt != null) {
        boolean normalize = (!TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isSuppressed(getExitPointType())) && (shouldNormalize());
        String name = exitCall.getToComponentId();
        if (name != null) {
          long exitCallId = getCustomExitPointId(exitCall);
          // An id of zero or less selects the generic exit point name; a positive id selects the
          // custom name derived from the record.
          String name2 = exitCallId <= 0L ? getExitPointName() : getCustomExitPointName(exitCall);
          ExitCallMetric exitCallMetric = currTxContext.getExitCallMetric(exitCallId, false);
          // Initialized once per metric: one string metric comes from the business transaction's
          // reporter, and one from the monitor-wide exit reporter with the same arguments.
          if (!exitCallMetric.isInitialized()) {
            exitCallMetric.initialize(bt.getExitCallReporter().getStringMetric(name, getExitPointType(), cluster, name2, false, exitCall.isQualified()), TransactionMonitorService3.getTransactionMonitor().getExitReporter().getStringMetric(name, getExitPointType(), cluster, name2, false, exitCall.isQualified()));
          }
          // The last argument flags an error whenever a throwable was passed in.
          currTxContext.recordExitCall(false, exitCallMetric, instrumentationId, throwable != null);
        }
        if (Level.DEBUG.isGreaterOrEqual(currLoggingLevel)) {
          logger.debug(new StringBuilder().append(strings[2]).append(bt).append(strings[4]).append(normalize).toString());
        }
      }
    } catch (Throwable t) {
      // Failures are logged at warn and swallowed; the text includes `metricService` in the
      // position where the object is described.
      logger.warn(new StringBuilder().append(strings[1]).append(MethodExecutionEnvironment.toString(metricService, signature, invokedMethod, params, throwable, returnValue)).append(strings[0]).append(getExitPointType()).append(strings[3]).append(currTxContext).toString(), t);
    }
  }

  private SnapshotExitCall createExitCall(ExitPointState exitPointState, String signature, String invokedMethod, TransactionRecord exitCall)
  {
    // Built on the first call for a state, then stored so later calls share the same object.
    SnapshotExitCall snapshotExitCall = exitPointState.getSnapshotExitCall();
    if (snapshotExitCall == null) {
      snapshotExitCall = new SnapshotExitCall();
      // The calling method is the signature followed directly by the method name, with an empty
      // string between them.
      snapshotExitCall.setCallingMethod(new StringBuilder().append(signature).append("").append(invokedMethod).toString());
      snapshotExitCall.setType(getExitPointType());
      snapshotExitCall.setExitPointName(getExitPointName());
      snapshotExitCall.setCustomExitPointId(getCustomExitPointId(exitCall));
      snapshotExitCall.setProperties(emptyProperties);
      snapshotExitCall.setDetailString("");
      snapshotExitCall.setToComponentId(exitCall.getToComponentId());
      exitPointState.setSnapshotExitCall(snapshotExitCall);
      snapshotExitCall = exitPointState.getSnapshotExitCall();
    }
    return snapshotExitCall;
  }

  @Override
  protected void onExitCallTracked(TransactionContext5 currTxContext, Object invokedObject, String signature, String invokedMethod, Object[] params, Throwable throwable, Object returnValue, boolean isSuccess)
  {
  }

  @Override
  public int getInterceptorId()
  {
    return interceptorId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  protected boolean shouldNormalize() {
    return TransactionMonitorService3.getTransactionMonitor().isExitPointNamingEnabled();
  }

  @Override
  protected void captureExitCallState(TransactionRecord exitCall, Object invokedObject, String signature, String invokedMethod, Object[] params, Throwable throwable, Object returnValue, SnapshotExitCall snapshotExitCall)
  {
  }

  @Override
  public int getPriority()
  {
    // Fixed priority value of 6000 reported to the instrumentation engine.
    return 6000;
  }

static
  {
    // All 21 slots are filled before the array is published through `strings`.
    String[] s = new String[21];
    s[19] = decode(prepare(""));
    s[9] = decode(prepare(""));
    s[6] = decode(prepare(""));
    s[12] = decode(prepare(""));
    s[10] = decode(prepare(""));
    s[5] = decode(prepare(""));
    s[17] = decode(prepare(""));
    s[11] = decode(prepare(""));
    s[3] = decode(prepare(""));
    s[14] = decode(prepare(""));
    s[15] = decode(prepare(""));
    s[0] = decode(prepare(""));
    s[1] = decode(prepare(""));
    s[16] = decode(prepare(""));
    s[4] = decode(prepare(""));
    s[18] = decode(prepare(""));
    s[2] = decode(prepare(""));
    s[8] = decode(prepare(""));
    s[13] = decode(prepare(""));
    s[7] = decode(prepare(""));
    s[20] = decode(prepare(""));
    strings = s;
}

// Masks the first character of short entries before the keyed pass.
private static char[] prepare(String value)
{
    // Only a one-character entry is changed here, with its character XORed by 0x4A; any other
    // length passes through unchanged.
    char[] chars = value.toCharArray();
    if (chars.length == 1) chars[0] = (char)(chars[0] ^ 0x4A);
    return chars;
  }

  // XORs each character with a repeating five-value key.
  private static String decode(char[] chars) {
    // Decodes in place on the array from `prepare` and interns the result.
    int index = 0;int length = (chars = chars).length;
    char[] buffer = chars;
    for (; index < length; 
      length = length)
    {
      int pos = index;
      char ch = buffer[pos];
      // The key index restarts every five characters, so index 7 uses the same key as index 2.
      int slot = index % 5;char key = '\000';
      switch (slot) {
      case 0:
        key = '}';
        break;
      case 1:
        key = '@';
        break;
      case 2:
        key = '0';
        break;
      case 3:
        key = 's';
        break;
      default:
        key = 'J';
      }

      buffer[pos] = ((char)(ch ^ key));

      index++;
    }
    return new String(buffer).intern();
  }
}
