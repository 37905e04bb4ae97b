/*
 * Begins tracking for a message-handler entry by reusing PojoEntryPoint's begin logic, with one
 * TransactionMonitor shared by the handler and the enable check. onMethodBeginTracked derives a
 * name from the parameter values. With a name, it passes the name to
 * TransactionDefinitionSet.processIncomingHeader and wraps the base result together with the
 * returned flag. Without a name, it defers to the base class only while the monitor is enabled.
 * Both paths act only when the monitor reports no current transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.agent.util.ResultWrapper;
import org.apache.log4j.Logger;

public class SpringIntegrationEntryInterceptor
  extends PojoEntryPoint
{
  /**
   * Returned by getInterceptorHandler; it is built around the same monitor held in monitor, so the
   * handler and isPolicyDisabled read one state.
   */
  private final InterceptorHandler sourceFactory;
  private final TransactionMonitor monitor;
  
  public SpringIntegrationEntryInterceptor()
  {
    // Uses the monitor that TransactionMonitorService3 provides, so instances built this way share
    // it.
    this(TransactionMonitorService3.getTransactionMonitor());
  }
  
  public SpringIntegrationEntryInterceptor(TransactionMonitor transactionMonitor)
  {
    this.sourceFactory = new PojoTransactionInterceptor(transactionMonitor);
    this.monitor = transactionMonitor;
  }
  
  /**
   * Returns null whenever nothing is begun: a transaction is already current, the name is null
   * while the monitor is disabled, or a Throwable occurs, which is logged and swallowed.
   */
  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int methodId)
  {
    try
    {
      String name = ClassNameResolver.getNameFromArray(paramValues);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[1] + name);
      }
      if (null != name)
      {
        if (this.monitor.getCurrentTransaction() == null)
        {
          // This named path does not consult isEnabled; the flag returned here travels beside the
          // base result inside the ResultWrapper.
          boolean started = TransactionDefinitionSet.processIncomingHeader(name);
          return ResultWrapper.wrap(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, methodId), started);
        }
      }
      else if ((this.monitor.isEnabled()) && (this.monitor.getCurrentTransaction() == null)) {
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, methodId);
      }
    }
    catch (Throwable throwable)
    {
      logger.error(strings[0], throwable);
    }
    return null;
  }
  
  public int getInterceptorId()
  {
    return interceptorId;
  }
  
  public String getName()
  {
    return interceptorName;
  }
  
  public String getDescription()
  {
    return interceptorDescription;
  }
  
  @Override
  protected InterceptorHandler getInterceptorHandler()
  {
    return this.sourceFactory;
  }
  
  @Override
  protected boolean isPolicyDisabled()
  {
    return !this.monitor.isEnabled();
  }
  
  @Override
  public int getPriority()
  {
    // Ranks exactly one above the priority PojoEntryPoint reports.
    return super.getPriority() + 1;
  }
  
  /**
   * Built once at class load; index 1 prefixes the debug message with the name and index 0 is the
   * error message.
   */
  private static final String[] strings = { decodeString(encodeChars("")), decodeString(encodeChars("")) };
  private static final String interceptorName = decodeString(encodeChars(""));
  private static final String interceptorDescription = decodeString(encodeChars(""));
  private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationMessageHandlerEntryInterceptor.ordinal();
  private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));
  
  /**
   * Only a one-character input is changed, XORed with a fixed constant; any other length comes
   * back as its plain char array.
   */
  private static char[] encodeChars(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] = ((char)(chars[0] ^ 0x39));
    }
    return chars;
  }
  
  /**
   * XORs each char in place with the key char at index j mod 5 (index 7 uses key index 2), then
   * returns the interned String.
   */
  private static String decodeString(char[] chars)
  {
    int length = chars.length;
    for (int j = 0; j < length; j++) {
      chars[j] = ((char)(chars[j] ^ "ejni9".charAt(j % 5)));
    }
    return new String(chars).intern();
  }
}
