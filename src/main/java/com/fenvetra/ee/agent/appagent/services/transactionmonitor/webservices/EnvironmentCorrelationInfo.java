/*
 * Supplies a CallContext built from one intercepted method call. The service name is taken
 * directly from the call's first argument. The operation name and transport URL are read lazily,
 * through reflective calls on the invoked object and the second argument. Each lookup is cached
 * once it yields a non-null value, and a reflection failure or a null step comes back as an empty
 * string rather than an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class EnvironmentCorrelationInfo
  implements CallContext
{
  /**
   * Reflective member names used by the two readers; each is built once when the class
   * initializes.
   */
  private static final String classMarkerField = decodeString(prepareChars(""));
  private static final String valueFieldName = decodeString(prepareChars(""));
  private static final String itemFieldName = decodeString(prepareChars(""));
  private static final String methodName = decodeString(prepareChars(""));
  private static final Class[] parameterTypes = { String.class };
  /**
   * Single argument for the one-parameter reflective call in readRecordField, matching the String
   * type in parameterTypes.
   */
  private static final String[] methodArguments = { decodeString(prepareChars("")) };
  private static final String emptyString = "";
  private final Object invokedObject;
  private final Object paramValue;
  private final String targetName;
  private String cachedHeader = null;
  private String cachedRecord = null;

  public EnvironmentCorrelationInfo(MethodExecutionEnvironment env)
  {
    int flag = AgentFlags.guardCount;
    this.invokedObject = env.getInvokedObject();
    // The parameter array needs at least two entries: index 1 feeds the transport URL lookup and
    // index 0, cast to String, becomes the service name.
    this.paramValue = env.getParamValues()[1];
    this.targetName = ((String)env.getParamValues()[0]);
    if (flag != 0)
      AgentFlags.toggle = !AgentFlags.toggle;
  }

  public String getServiceName()
  {
    return this.targetName;
  }

  public String getOperationName() {
    // Null means not read yet; a read that yields null leaves the field null, so the lookup runs
    // again on the next call.
    if (this.cachedHeader == null) {
      this.cachedHeader = readHeaderField(this.invokedObject);
    }
    return this.cachedHeader;
  }

  public String getTransportUrl() {
    if (this.cachedRecord == null) {
      this.cachedRecord = readRecordField(this.paramValue);
    }
    return this.cachedRecord;
  }

  public String getDetailSuffix()
  {
    return null;
  }

  private String readHeaderField(Object invokedObject)
  {
    try
    {
      // This first call acts only as a presence check: a null result returns an empty string,
      // otherwise the value getter is invoked on the same object.
      Object headerImpl = ReflectionUtil.invokeMethod(invokedObject, classMarkerField);

      if (headerImpl == null) {
        return "";
      }
      return (String)ReflectionUtil.invokeMethod(invokedObject, valueFieldName);
    }
    catch (ReflectionException2 e)
    {
    }
    return "";
  }

  private String readRecordField(Object recordInfo)
  {
    try {
      // Walks a chain of reflective calls: the item getter on the argument, then the
      // one-String-argument method on that item; a null at any step yields an empty string.
      if (recordInfo == null) {
        return "";
      }
      Object record = ReflectionUtil.invokeMethod(recordInfo, itemFieldName);
      if (record == null) {
        return "";
      }
      Object xml = ReflectionUtil.invokeMethod(record, methodName, parameterTypes, methodArguments);
      if (xml == null) {
        return "";
      }
      return (String)ReflectionUtil.invokeMethod(this.invokedObject, valueFieldName);
    }
    catch (ReflectionException2 e)
    {
    }
    return "";
  }

  /**
   * Only a one-character input is changed, by XOR with a fixed character on the new array from
   * toCharArray; empty or longer input passes through unchanged.
   */
  private static char[] prepareChars(String input)
  {
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      int index = 0; char[] target = chars; target[index] = ((char)(target[index] ^ 'D'));
    }

    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString(char[] chars)
  {
    int stringSize = chars.length;

    for (int i = 0; i < stringSize; ++i) {
      int index = i; char[] target = chars; target[index] = ((char)(target[index] ^ (i % 5 == 0 ? '[' : (i % 5 == 1) ? '8' : (i % 5 == 2) ? '4' : (i % 5 == 3) ? 'a' : 'D')));
    }

    // Interning lets equal constants share one String instance.
    return new String(chars).intern();
  }
}
