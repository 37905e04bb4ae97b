/*
 * Marks the outermost intercepted JMS entry call on a thread and ends the transaction it belongs
 * to. onMethodBeginTracked sets the thread context's in-detection flag only when it is clear,
 * returning Boolean.TRUE for that call and null while the flag is already set. onMethodEndTracked,
 * requested through shouldCallOnMethodEnd, clears the flag and, when the context holds transaction
 * data, has the AgentDelegate demarcator end the continuing or originating transaction and remove
 * the current thread. Begin and end share state only through the thread context of the monitor
 * from TransactionMonitorService3.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Level;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStateLogger;
import org.apache.log4j.Logger;

public class JmsEntryMarkerInterceptor extends AbstractBciInterceptor {
  private static final Logger log;
  private static final String[] strings = {decode(prepare("")),
          decode(prepare("")),
          decode(prepare(""))};

  static {
    log = Logger.getLogger(decode(prepare("")));
  }

  public Object onMethodBeginTracked(
    final Object objectIntercepted,
    final String className, final String methodName,
    final Object[] params, final int methodExecutionId)
  {
    // Only the first call made while the flag is clear claims it; calls nested inside it return
    // null.
    if (!TransactionMonitorService3.getTransactionMonitor().getThreadContext().isInDetection()) {
      TransactionMonitorService3.getTransactionMonitor().getThreadContext().setInDetection(true);
      return Boolean.TRUE;
    }
    return null;
  }


  public void onMethodEndTracked(
   final Object objectIntercepted,
   final Object returnValue,
   final String className, final String methodName,
   final Object[] params,
   final Throwable thrownException,
   final Object data,
   final int methodExecutionId)
  {
    int guard = AgentFlags.branchGuard;
    // With no intercepted instance nothing is done: the flag stays set and no transaction is
    // ended.
    if (objectIntercepted != null) {
      final TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
      final TransactionContext3 ctx = monitor.getThreadContext();
      // Cleared before any demarcator work, so detection can begin again on this thread even when
      // no demarcator is available below.
      ctx.setInDetection(false);
      if (ctx.getTransactionData() != null) {
        ITransactionDemarcator demarcator = AgentDelegate.getTransactionDemarcator();
        // Without a demarcator the method logs at debug and returns, leaving the transaction data
        // in the context.
        if (demarcator == null) {
          log.debug(strings[2]);
          return;
        }
          boolean continuingTransaction = ctx.getTransactionData().isContinuing();
          // The context's continuing flag selects which demarcator end call is made; both variants
          // also remove the current thread.
          if (continuingTransaction) {
            demarcator.endContinuingTransactionAndRemoveCurrentThread();
            if (guard != 0)
                 demarcator.endOriginatingTransactionAndRemoveCurrentThread();
          }
          else {
            demarcator.endOriginatingTransactionAndRemoveCurrentThread();
          }
          if (guard == 0) {
            return;
          }
      }
      // When the context held no transaction data, the monitor's state is logged under this
      // interceptor's name instead.
      TransactionStateLogger.log(log, getName(), monitor);
    }
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    return true;
  }

  @Override
  public int getInterceptorId() {
    // An enum ordinal, so reordering the registry's Id enum changes this id.
    return FastInterceptorClassRegistry.Id.JMSEntryMarkerInterceptor.ordinal();
  }

  @Override
  public String getName() {
    return strings[0];
  }

  @Override
  public String getDescription() {
    return strings[1];
  }

  private static char[] prepare(String s) {
    // Only a one-character input gets an extra XOR on its single character; other inputs pass
    // through unchanged.
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 0x13;
    }
    return cs;
  }

  // Removes the XOR mask from an obfuscated string constant.
  private static String decode(char[] cs) {
    // Each character is XORed in place with one of five keys chosen by its index modulo 5, then
    // the string is interned.
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 30;
          break;
        case 1:
          key = 123;
          break;
        case 2:
          key = 11;
          break;
        case 3:
          key = 125;
          break;
        default:
          key = 19;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }
}
