/*
 * Reads a correlation header from the request object passed as the first argument of an
 * intercepted call and hands it to the transaction monitor before the call runs. The begin
 * callback looks the header up on the request and, if that throws, tries again through an entity
 * object taken from the request. When a non-null header is in hand, its string form goes to
 * setCorrelationString and Byte 1 is returned. onMethodEndTracked clears the correlation string
 * whenever the invoked object is non-null, so it pairs with each begin call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class WebMethodsCorrelationInterceptor extends AbstractBciInterceptor
{
  private static final int interceptorId;
  private static final String description;
  /**
   * Static, so once set it is shared by every instance of this interceptor.
   */
  private static boolean correlationDisabled;
  private static final String[] strings;

  private static Logger log;

  public int getInterceptorId()
  {
    return interceptorId;
  }

  public boolean shouldPassParamsToOnMethodBegin()
  {
    return true;
  }

  public boolean shouldCallOnMethodEnd()
  {
    return true;
  }

  public Object onMethodBeginTracked(Object invokedObject, String clazz, String method, Object[] args, int executionStamp)
  {
    Object correlationHeader = null;
    String txId = "";
    // args must have at least one element; a null first argument is only logged at info level, and
    // nothing is stored.
    Object soRequest = args[0];
    if (soRequest != null) {
      try {
        // The header is fetched by a one-String-parameter reflective call with
        // CorrelationHeader.LOOKUP_ARGS.
        correlationHeader = ReflectionUtil.invokeMethod(soRequest, strings[7], ReflectionConstants.STRING_PARAM_TYPES, CorrelationHeader.LOOKUP_ARGS);

        // The transaction id is read only for the debug message; a reflection failure there logs a
        // warning, unless suppressed, and leaves the header untouched.
        if (log.isDebugEnabled())
          try {
            Object entity = ReflectionUtil.invokeMethod(soRequest, strings[9]);

            if (entity != null)
              txId = entity.toString();
          }
          catch (ReflectionException2 re)
          {
            if (!re.isSuppressed())
              log.warn(strings[2] + re);

          }

      }
      catch (Exception e)
      {
        // Any exception from the primary lookup is logged with the request class and a rendering
        // of the intercepted call before the entity-based attempt.
        log.error(strings[0] + soRequest.getClass() + strings[10] + MethodExecutionEnvironment.toString(invokedObject, clazz, method, args) + strings[5] + e);
        try
        {
          Object entity = ReflectionUtil.invokeMethod(soRequest, strings[8]);

          if (entity != null) {
            correlationHeader = ReflectionUtil.invokeMethod(entity, strings[4], ReflectionConstants.STRING_PARAM_TYPES, CorrelationHeader.LOOKUP_ARGS);
            return null;
          }
          log.debug(strings[12]);
        } catch (ReflectionException2 re) {
          if (!re.isSuppressed())
            log.error(strings[11] + re);

          // A reflection failure in the entity-based attempt sets the static correlationDisabled
          // flag.
          correlationDisabled = true;
        }

      }

      if (log.isDebugEnabled()) {
        log.debug(strings[1] + correlationHeader + strings[3] + txId);
      }

      // Returning a non-null value marks that a correlation string was set; every other path
      // returns null.
      if (correlationHeader != null)
      {
        TransactionMonitorService3.getTransactionMonitor().setCorrelationString(correlationHeader.toString());
        return Byte.valueOf((byte) 1);
      }
    }
    else {
      log.info(strings[6]);
    }

    return null;
  }

  public void onMethodEndTracked(Object invokedObject, Object returnValue, String clazz, String method, Object[] args, Throwable thrown, Object start, int executionStamp)
  {
    // Only a null invoked object skips the reset; otherwise the string is cleared whether or not
    // the begin callback set one.
    if (invokedObject == null) {
      return;
    }
    TransactionMonitorService3.getTransactionMonitor().setCorrelationString(null);
  }

  public String getName()
  {
    return strings[13];
  }

  public String getDescription()
  {
    return description;
  }

  public int getPriority()
  {
    return 9901;
  }

  private static char[] prepareChars(String input)
  {
    char[] chars = input.toCharArray();
    // A one-character input gets an extra XOR with a fixed character; any other length passes
    // through unchanged.
    if (chars.length == 1) {
      int index = 0; char[] target = chars; target[index] = ((char)(target[index] ^ 'R'));
    }

    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString(char[] chars)
  {
    int stringSize = chars.length;

    for (int i = 0; i < stringSize; ++i) {
      int index = i; char[] target = chars; target[index] = ((char)(target[index] ^ (i % 5 == 0 ? '(' : (i % 5 == 1) ? '`' : (i % 5 == 2) ? '=' : (i % 5 == 3) ? '\t' : 'R')));
    }

    return new String(chars).intern();
  }

  static
  {
    description = decodeString(prepareChars(""));
    strings = new String[] { decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")) };
    // Enum ordinal taken once at class load, so reordering that enum changes the id.
    interceptorId = FastInterceptorClassRegistry.Id.WebMethodsServerCorrelationInterceptor.ordinal();
    log = Logger.getLogger(decodeString(prepareChars("")));
  }
}
