/*
 * Turns calls into JMS message listeners into transaction entry points. createTransaction reads
 * the first argument and, if JmsMessageProperties recognises it as a JMS message, fills a
 * ReflectiveJmsMessage obtained from the thread context with the message, the listener instance
 * and the method name; other arguments are logged at debug and yield null. bindEntryPoint then
 * registers the listener's class with the snapshot manager as a JMS_MESSAGE_LISTENER call type,
 * named from the destination type, the destination name and, for listeners that pass a reflective
 * instance-of check, a name from EjbNameResolver. A static flag switches that check off once its
 * class cannot be loaded.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EjbNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import org.apache.log4j.Logger;

/**
 * Intercepts JMS message listener calls and registers the listeners as entry points.
 */
public class JmsMessageListenerInterceptor extends AbstractEntryPointInterceptor {
  public static final String topicDestinationPrefix;
  public static final String queueDestinationPrefix;
  public static final String listenerPrefix;
  private static final String name;
  private static final String description;
  private static final int interceptorId;
  private static Logger log;
  private static final String[] strings;
  static {
    String[] values = new String[5];
    listenerPrefix = decode(prepare(""));
    description = decode(prepare(""));
    topicDestinationPrefix = decode(prepare(""));
    name = decode(prepare(""));
    queueDestinationPrefix = decode(prepare(""));
    values[0] = decode(prepare(""));
    values[1] = decode(prepare(""));
    values[2] = decode(prepare(""));
    values[3] = decode(prepare(""));
    values[4] = decode(prepare(""));
    strings = values;
    interceptorId = FastInterceptorClassRegistry.Id.MessageListenerInterceptor.ordinal();
    log = Logger.getLogger(decode(prepare("")));
  }
  /**
   * Volatile so that the switch-off made by one thread after ClassNotFoundException is seen by all
   * threads; nothing here sets it back to true.
   */
  private static volatile boolean enabled = true;

  @Override
  public int getPriority() {
    return 9800;
  }

  @Override
  protected TransactionContext2 createTransaction(
      final TransactionContext3 ctx,
      final Object objectIntercepted,
      final String className, final String methodName,
      final Object[] params, final int methodExecutionId) {
    // params[0] is read without a length check, so an intercepted method with no arguments throws
    // ArrayIndexOutOfBoundsException here.
    Object msg = params[0];
    if (msg == null) {
      return null;
    }
    if (JmsMessageProperties.isJmsMessage(msg)) {
      // The wrapper comes from the context's getOrCreate for the message's class and is then
      // filled in place by reflection.
      ReflectiveJmsMessage jmsMsg = (ReflectiveJmsMessage) ctx.getOrCreate(JmsMessageProperties.getMessageClass(msg));
      jmsMsg.initFromReflection(msg, objectIntercepted, methodName, log);
      return jmsMsg;
    }
    else {
      if (log.isDebugEnabled()) {
        log.debug(strings[0] + msg.getClass().getName() + "");
      }
    }
    return null;
  }

  @Override
  protected void bindEntryPoint(final TransactionContext3 ctx, final String methodName, final TransactionContext2 data) {
    int guard = AgentFlags.branchGuard;
    // A method name already registered as an exit call is not registered as an entry point.
    if (TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().isExitCallRegistered(methodName)) {
      return;
    }
    ReflectiveJmsMessage jmsMsg = (ReflectiveJmsMessage) data;
    Object listenerObj = jmsMsg.getOwner();
    boolean isLocalListener = false;
    try {
      // Once enabled is false the check is skipped and every listener is treated as non-local,
      // falling back to the plain queue or topic prefix.
      if (enabled) isLocalListener = ReflectionUtil.isInstanceOf(strings[3], listenerObj);
    }
    catch (ClassNotFoundException e) {
      // The load failure is logged at info and turns the check off for all later calls.
      log.info(strings[2] + e);
      enabled = false;
    }

    String name;

    // Any destination type other than QUEUE falls through to the topic naming below.
    if (jmsMsg.getDestination().getDestinationType() == MessageDestinationType.QUEUE) {
      if (isLocalListener) {
        // A local listener's name joins listenerPrefix, the resolved EJB name, a decoded separator
        // and the destination, e.g. "OrderBean" on queue "orders" gives listenerPrefix +
        // "OrderBean" + separator + "orders".
        name = listenerPrefix + EjbNameResolver.resolve(listenerObj) + strings[1] + jmsMsg.getDestination().getDestinationName();
        if (guard == 0) {
          TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(listenerObj.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, name);
          return;
        }
      }
      name = queueDestinationPrefix + jmsMsg.getDestination().getDestinationName();
      if (guard == 0) {
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(listenerObj.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, name);
        return;
      }
    }
    // its a topic
    if (isLocalListener) {
      // Same form as the queue case, but the separator comes from strings[4] rather than
      // strings[1].
      name = listenerPrefix + EjbNameResolver.resolve(listenerObj)+ strings[4] + jmsMsg.getDestination().getDestinationName();
      if (guard == 0) {
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(listenerObj.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, name);
        return;
      }
    }
    // Non-local listeners on a topic get the topic prefix plus the destination name.
    name = topicDestinationPrefix + jmsMsg.getDestination().getDestinationName();
    TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(listenerObj.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, name);
  }

  @Override
  public TransactionEntryPointType getEntryPointType() {
    return TransactionEntryPointType.JMS;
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
  public int getInterceptorId() {
    return interceptorId;
  }

  private static char[] prepare(String s) {
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 0x5a;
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
          key = 117;
          break;
        case 1:
          key = 40;
          break;
        case 2:
          key = 11;
          break;
        case 3:
          key = 50;
          break;
        default:
          key = 90;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }
}
