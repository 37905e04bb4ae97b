/*
 * Extends the message listener interceptor so that JMS completion listener callbacks become
 * transaction entry points, but only while the transaction monitor has completion listener
 * correlation enabled; otherwise onMethodBeginTracked returns null without calling the parent.
 * Message wrapping is inherited from the parent's createTransaction, and bindEntryPoint is
 * overridden to register the listener class under a queue or topic prefix followed by the
 * destination name. Name, description and prefixes come from this class's own static constants,
 * and the interceptor id is the registry's CompletionListenerInterceptor ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * Registers JMS completion listeners as entry points.
 */
public class JmsCompletionListenerInterceptor  extends JmsMessageListenerInterceptor {
  private static final String name;
  private static final String description;
  private static final int completionInterceptorId;
  public static final String topicPrefix;
  public static final String queuePrefix;
  
  static {
    topicPrefix = decode("");
    queuePrefix = decode("");
    name = decode("");
    description = decode("");
    // An enum ordinal, so reordering the registry's Id enum changes the id this interceptor
    // reports.
    completionInterceptorId = FastInterceptorClassRegistry.Id.CompletionListenerInterceptor.ordinal();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public Object onMethodBeginTracked(
      final Object objectIntercepted,
      final String className, final String methodName,
      final Object[] params, final int methodExecutionId) {
    // Checked on every call, so switching correlation on or off takes effect for the next
    // intercepted method.
    if (TransactionMonitorService3.getTransactionMonitor().isEnableCompletionListenerCorrelation()) {
      return super.onMethodBeginTracked(objectIntercepted, className, methodName, params, methodExecutionId);
    }
    return null;
  }

  @Override
  protected void bindEntryPoint(final TransactionContext3 ctx, final String methodName, final TransactionContext2 data) {
    // data is taken to be the ReflectiveJmsMessage built by the inherited createTransaction; any
    // other type throws ClassCastException.
    ReflectiveJmsMessage jmsMsg = (ReflectiveJmsMessage) data;
    Object listenerObj = jmsMsg.getOwner();
    String name;
    // Unlike the parent, this method neither checks the exit-call registry nor tests for a local
    // listener, so the name is only a prefix plus the destination name.
    if (jmsMsg.getDestination().getDestinationType() == MessageDestinationType.QUEUE) {
      name = queuePrefix + jmsMsg.getDestination().getDestinationName();
      if (AgentFlags.branchGuard == 0) {
        // Registered under the listener's runtime class name with the JMS_MESSAGE_LISTENER call
        // type, e.g. a listener of class OrderListener on queue "orders" is registered as
        // queuePrefix + "orders".
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(listenerObj.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, name);
        return;
      }
    }
    // its a topic
    name = topicPrefix + jmsMsg.getDestination().getDestinationName();
    TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(listenerObj.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, name);
  }

  @Override
  public int getInterceptorId() {
    return completionInterceptorId;
  }

  // Removes the XOR mask from an obfuscated string constant.
  private static String decode(String s) {
    // Each character is XORed with one of five keys picked by its index modulo 5 and the result is
    // interned.
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 77;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 78;
          break;
        case 3:
          key = 29;
          break;
        default:
          key = 116;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }
}
