/*
 * Exit-call monitor for web-service calls. It is never an entry point, always reports itself
 * enabled with detail collection, and tags calls as TransactionExitPointType.WEB_SERVICE. Each
 * call gets a WebServiceExitCall built from the execution environment. For snapshots,
 * handleSnapshot uses reflection to read a Class field of the invoked object and a String field of
 * the first parameter, and joins them into the detail string. Correlation injection throws for
 * every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class WebServiceExitPointInterceptor
  extends AbstractExitCallMonitor
{
  private static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray("")));
  private static final String interceptorName = charArrayToString(stringToCharArray(""));
  private static final String interceptorDescription = charArrayToString(stringToCharArray(""));
  /**
   * Index 0 and 1 name the reflected fields, 2 is the fallback class name, and 3 is the error-log
   * prefix.
   */
  private static final String[] strings = { charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")), charArrayToString(stringToCharArray("")) };
  
  /** The slot the transaction monitor's exit-call monitors share. */
  public int getInterceptorId()
  {
    return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
  }

  @Override
  protected boolean isEntryPoint()
  {
    return false;
  }
  
  @Override
  protected boolean isDetailedEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isEnabled()
  {
    return true;
  }
  
  @Override
  protected void injectCorrelation(MethodExecutionEnvironment environment, TransactionContext5 transactionContext)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected TransactionExitPointType getExitPointType()
  {
    return TransactionExitPointType.WEB_SERVICE;
  }
  
  /**
   * A null invoked object returns early and leaves the detail unset. Reflection failures are
   * logged unless the exception reports itself as suppressed, and they also leave the detail
   * unset.
   */
  @Override
  protected void handleSnapshot(MethodExecutionEnvironment environment, SnapshotExitCall exitCall)
  {
    Object firstParam = environment.getParamValues()[0];
    try
    {
      String paramValue = null;
      if (environment.getInvokedObject() == null) {
        return;
      }
      Class targetClass = (Class)ReflectionUtil.getFieldValue(environment.getInvokedObject(), strings[0]);
      paramValue = (String)ReflectionUtil.getFieldValue(firstParam, strings[1]);
      
      String className;
      // When the reflected Class field is null, a fixed fallback name replaces the simple class
      // name.
      if (targetClass != null) {
        className = targetClass.getSimpleName();
      } else {
        className = strings[2];
      }
      // The detail is the class name followed directly by the first parameter's field value.
      exitCall.setDetailString(className + "" + paramValue);
    }
    catch (ReflectionException2 exception)
    {
      if (!exception.isSuppressed()) {
        logger.error(strings[3] + environment, exception);
      }
    }
  }
  
  @Override
  protected ExitCall createExitCall(MethodExecutionEnvironment environment, ExitCallFrame frame)
  {
    // The frame is not used; the exit call is built from the environment alone.
    return new WebServiceExitCall(environment);
  }
  
  @Override
  public String getName()
  {
    return interceptorName;
  }
  
  public String getDescription()
  {
    return interceptorDescription;
  }
  
  /**
   * Only a one-character input is changed, XORed with a fixed constant; any other length comes
   * back unchanged.
   */
  private static char[] stringToCharArray(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] = ((char)(chars[0] ^ 0x50));
    }
    return chars;
  }
  
  /**
   * XORs each char in place with the key char at index j mod 5, then interns the resulting String.
   */
  private static String charArrayToString(char[] chars)
  {
    int length = chars.length;
    for (int j = 0; j < length; j++) {
      chars[j] = ((char)(chars[j] ^ "8r\024*P".charAt(j % 5)));
    }
    return new String(chars).intern();
  }
}
