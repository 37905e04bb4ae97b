/*
 * Turns intercepted method calls into business-transaction starts for the instrumentation engine.
 * Work happens on method begin when isTrackingBegin is true, or on a normal method end when
 * isTrackingEnd is true. processTransaction first reports a servlet entry-point name from the
 * thread's servlet context. Only when no transaction is current does it then resolve names for
 * each match-point rule of the caller trace entry, map them to registered business transactions,
 * and start and dispatch the first. Subclasses supply the tracking switches and resolveName;
 * AgentFlags.controlFlag cuts both rule loops and the name-to-transaction mapping down to their
 * first item.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTransactionInterceptor
  extends AbstractBciInterceptor
{
  /**
   * Log message texts, read by index and filled once in the static block.
   */
  private static final String[] strings;
  private static Logger logger;

  static
  {
    strings = new String[] {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
    logger = Logger.getLogger(decode(toChars("")));
  }

  protected abstract boolean isTrackingBegin();

  protected abstract boolean isTrackingEnd();

  protected abstract boolean isCapturingParams();

  /**
   * Returns the name for one match-point rule and its pattern, or null when the call does not
   * match. start is true on method begin and false on method end, where returnValue is also
   * available. The last argument receives the caller entry's HTTP request or the servlet request
   * data.
   */
  protected abstract String resolveName(Object caller, String className, String methodName, Object[] args, Object returnValue, int id, TransactionEntryPointType entryPointType, IMatchPointRule rule, String pattern, boolean start, TransactionContext2 context);

  public boolean shouldPassParamsToOnMethodBegin()
  {
    return isCapturingParams();
  }

  /**
   * End callbacks and return values both follow isTrackingEnd, so a subclass that names on end
   * always gets the return value.
   */
  public boolean shouldCallOnMethodEnd() {
    return isTrackingEnd();
  }

  public boolean shouldPassReturnValueToOnMethodEnd() {
    return isTrackingEnd();
  }

  /**
   * Returns null as the per-call state; onMethodEndTracked never reads its state argument.
   */
  public Object onMethodBeginTracked(Object caller, String className, String methodName, Object[] argsObj, int id)
  {
    if (isTrackingBegin()) {
      processTransaction(caller, className, methodName, argsObj, null, id, true);
    }
    return null;
  }

  public void onMethodEndTracked(Object state, Object caller, String className, String methodName, Object[] argsObj, Throwable t, Object oReturn, int id)
  {
    // A thrown exception is recorded as an error and ends here, so no transaction is named from a
    // failed call even when end tracking is on.
    if (t != null) {
      TransactionMonitorService3.getTransactionMonitor().getErrorService().record(ErrorRecorder.createErrorInfo(t, null));

      if (logger.isDebugEnabled()) {
        logger.debug(strings[7], t);
      }
      return;
    }

    if (isTrackingEnd())
      processTransaction(caller, className, methodName, argsObj, oReturn, id, false);
  }

  protected void processTransaction(Object caller, String className, String method, Object[] argsObj, Object oReturn, int id, boolean start)
  {
    // When controlFlag is set, ag is 1, and each rule loop stops after its first iteration.
    int ag = AgentFlags.controlFlag ? 1 : 0; try
    {
      // This runs inside the try, so an exception in the servlet step is logged below and skips
      // the business-transaction step.
      processServletEntryPoint(caller, className, method, argsObj, oReturn, id, start);

      TransactionContext5 context = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();

      if (logger.isTraceEnabled()) {
        logger.trace(strings[5] + context);
      }

      // A transaction already running on this thread blocks a nested start.
      if (context != null) {
        return;
      }

      TransactionContext4 ctx = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
      if ((ctx == null) || (!ctx.hasMatchPoints())) {
        return;
      }

      List names = new ArrayList();

      if (logger.isDebugEnabled()) {
        logger.debug(strings[6] + ctx.getMatchPointRules().size());
      }

      // With ag 0, every rule is tried and each non-null name is kept in rule order. With ag 1,
      // both branches reach the break, so only rule 0 is tried. For rules resolving to [null, "x",
      // "y"], ag 0 gives ["x","y"] and ag 1 gives [], which returns below.
      for (int i = 0; i < ctx.getMatchPointRules().size(); i++) {
        // getPatterns() is read by the same index as the rules, so it needs at least as many
        // entries.
        String nName = resolveName(caller, className, method, argsObj, oReturn, id, ctx.getEntryPointType(), ctx.getMatchPointRules().get(i), ctx.getPatterns().get(i), start, ctx.getHttpRequest());

        if (logger.isDebugEnabled()) {
          logger.debug(strings[1] + nName + "");
        }
        if (nName != null) {
          names.add(nName);
          if (ag == 0) {
            continue;
          }
        }
        if (logger.isDebugEnabled()) {
          logger.debug(strings[2] + MethodExecutionEnvironment.toString(caller, className, method, argsObj, null, oReturn));
        }
        if (ag != 0) {
          break;
        }
      }

      if (names.isEmpty())
      {
        return;
      }

      List transactions = resolveTransactions(names, ctx.getEntryPointType(), ctx.getBusinessTransactionType());
      if (transactions.isEmpty())
      {
        return;
      }

      // Only the first resolved transaction is started, even when several names were found.
      TransactionContext5 transaction = TransactionMonitorService3.getTransactionMonitor().startTransaction((BusinessTransaction2)transactions.get(0));

      if (transaction.isHotspotTracked()) {
        AHotspotInterceptor.startTransaction(transaction, true);
      }

      if (transaction != null) {
        // The name is set from this interceptor's own string form.
        transaction.getNamingData().setName(toString());

        if (logger.isDebugEnabled()) {
          logger.debug(strings[0] + transactions + strings[4] + ctx.getEntryPointType() + "");
        }

        // The third argument is true unless the caller entry is suppressed.
        TransactionMonitorService3.getTransactionMonitor().dispatch(transaction, ctx, !ctx.isSuppressed(), false);
      }
    } catch (Throwable t) {
      logger.warn(strings[3], t);
    }
  }

  /**
   * Reports a SERVLET entry-point name when the thread's servlet context is enabled and has match
   * points. The rule loop follows the same ag rules as processTransaction, and only the first name
   * is passed to TransactionReporter2.report. Nothing is reported when no rule matches.
   */
  protected void processServletEntryPoint(Object caller, String className, String method, Object[] argsObj, Object oReturn, int id, boolean start)
  {
    int ag = AgentFlags.controlFlag ? 1 : 0;
    TransactionContext3 servletContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
    if (!servletContext.isDisabled() && servletContext.hasMatchPoints()) {
      List names = new ArrayList();

      if (logger.isDebugEnabled()) {
        logger.debug(strings[6] + (servletContext.getMatchPointRules() != null ? servletContext.getMatchPointRules().size() : 0));
      }

      for (int i = 0; i < servletContext.getMatchPointRules().size(); i++) {
        String nName = resolveName(caller, className, method, argsObj, oReturn, id, TransactionEntryPointType.SERVLET, servletContext.getMatchPointRules().get(i), servletContext.getPatterns().get(i), start, servletContext.getRequestData());

        if (logger.isDebugEnabled()) {
          logger.debug(strings[1] + nName + "");
        }
        if (nName != null) {
          names.add(nName);
          if (ag == 0) {
            continue;
          }
        }
        if (logger.isDebugEnabled()) {
          logger.debug(strings[2] + MethodExecutionEnvironment.toString(caller, className, method, argsObj, null, oReturn));
        }
        if (ag != 0) {
          break;
        }
      }

      if (names.size() > 0) {
        TransactionReporter2.report((String)names.get(0), logger, TransactionEntryPointType.SERVLET, true, servletContext.getRequestData());
      }
      return;
    }
  }

  /**
   * Maps each name to a registered business transaction, keeping name order. With controlFlag set,
   * only the first name is mapped, so the result holds at most one entry.
   */
  private List<BusinessTransaction2> resolveTransactions(List<String> names, TransactionEntryPointType type, BusinessTransactionType businessType)
  {
    int cl = AgentFlags.controlFlag ? 1 : 0;
    TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
    List result = new ArrayList();
    for (String btName : names)
    {
      BusinessTransaction2 trnsx = null;

      BusinessTransactionRegistry reporter = monitor.getTransactionRegistry();
      BusinessTransaction2 transaction;
      // If getOrCreateTransaction yields null, createTransaction is tried with the same name, type
      // and a fresh DiscoveryNamingConfig.
      if ((transaction = reporter.getOrCreateTransaction(btName, type, new DiscoveryNamingConfig())) == null) {
        if (logger.isDebugEnabled()) {
          logger.debug(strings[8] + btName + "");
        }
        transaction = reporter.createTransaction(btName, type, new DiscoveryNamingConfig(), null);
      }

      trnsx = transaction;
      result.add(trnsx);
      if (cl != 0) {
        break;
      }
    }

    return result;
  }

  // Applies the extra mask used for strings shorter than two characters.
  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    // A one-character string gets this mask before decode XORs position 0 with 17, so its net mask
    // is 13 ^ 17 = 28.
    if (chars.length == 1) {
      chars[0] ^= 0xd;
    }
    return chars;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String decode(char[] chars)
  {
    int cl = chars.length;
    for (int c = 0;
      cl > c;
      c++)
    {
      int key;
      // The key depends on the position modulo 5. For example, position 7 gives 7 % 5 = 2 and key
      // 36, and position 5 wraps back to key 17.
      switch (c % 5) {
        case 0:
          key = 17;
          break;
        case 1:
          key = 7;
          break;
        case 2:
          key = 36;
          break;
        case 3:
          key = 109;
          break;
        default:
          key = 13;
          break;
      }
      chars[c] = (char)(chars[c] ^ key);
    }
    // Interning makes each decoded constant the shared pooled instance.
    return new String(chars).intern();
  }
}
