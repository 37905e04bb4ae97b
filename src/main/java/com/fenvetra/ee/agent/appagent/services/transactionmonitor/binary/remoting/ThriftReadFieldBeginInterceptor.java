/*
 * Watches the value returned by an intercepted method. When that object's field id equals
 * BinaryRemotingInstrumentor.SHORT_MIN, it calls
 * ThriftBinaryProtocolCorrelationReaderInterceptor.reset(), which marks the reader's
 * correlationState, so that interceptor's next onMethodEndTracked decodes the returned buffer or
 * bytes as the parent transaction string. The id is read either through the IThriftProtocolTField
 * boot interface or by reflection. A config flag picks the path, and the first ClassCastException
 * switches it to reflection for good. Nothing happens on method begin, and a null return value is
 * ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.agent.appagent.boot.intf.IThriftProtocolTField;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * The interceptor is set to the thrift binary protocol readFieldBegin method. When the id of the returned field
 * matches the correlation field id, the correlationState of the correlation reader is reset.
 */
public class ThriftReadFieldBeginInterceptor extends AbstractBciInterceptor {


  private static final Logger logger = Logger.getLogger(decode(encode("")));
  private static final String name = decode(encode(""));
  private static final String description = decode(encode(""));

  /**
   * Interceptor class id
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftReadFieldBeginInterceptor.ordinal();
  //whether the field id is read through reflection instead of the boot interface
  private static boolean idViaReflection = StringUtils.parseBoolean(ConfigProperties.getProperty(decode(encode(""))), false);

  /**
   * Entry 2 is the field name read reflectively, entry 1 is a debug message and entry 0 is an
   * error message.
   */
  private static final String[] strings = new String[] {
    decode(encode("")),
    decode(encode("")),
    decode(encode(""))
  };

  /**
   * {@inheritDoc}
   */
  @Override
  public int getInterceptorId() {
    return interceptorId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public Object onMethodBeginTracked(Object classObject, String className, String methodName, Object[] params, int lineNumber) {
    //Do not intercept this call

    return null;
  }
  @Override
  public void onMethodEndTracked(Object classObject, Object ignored, String className, String methodName, Object[] params, Throwable throwable, Object returnValue, int lineNumber) {
    // A null return value is skipped, so neither the id check nor the reset happens.
    if (returnValue != null) {
      try {
        short id;
        try {
          // When the flag is set, the id is first read reflectively, and it is read again through
          // the interface when AgentFlags.alternatePath is set.
          if (idViaReflection) {
            id = ((Short) ReflectionUtil.getFieldValue(returnValue, strings[2])).shortValue();
            if (AgentFlags.alternatePath) {
              id = ((IThriftProtocolTField) returnValue).getId();
            }
          } else {
            //Direct call through the boot interface; falls back to reflection if the cast fails
            id = ((IThriftProtocolTField) returnValue).getId();
          }
        } catch (ClassCastException e) {
          // On a failed interface cast, the id is read reflectively and idViaReflection is set, so
          // later calls go straight to reflection without another cast attempt.
          id = ((Short) ReflectionUtil.getFieldValue(returnValue, strings[2])).shortValue();
          idViaReflection = true;
        }
        // Only a matching id triggers the reset; any other field id leaves the reader's
        // correlationState as it is.
        if (BinaryRemotingInstrumentor.SHORT_MIN.equals(id)) {
          ThriftBinaryProtocolCorrelationReaderInterceptor.reset();
          
          if (logger.isDebugEnabled()) {
            logger.debug(strings[1]);
          }
        }
      } catch (ReflectionException2 e) {
        // Reflection errors are logged only when not suppressed, and the return value is then
        // ignored for this call.
        if (!e.isSuppressed()) {
          logger.error(strings[0], e);
        }
      }
    }
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    // Without this the end hook would not run, so returned fields would never be inspected.
    return true;
  }

  @Override
  public boolean shouldPassReturnValueToOnMethodEnd() {
    // The returned field object arrives as the returnValue parameter of onMethodEndTracked.
    return true;
  }
  /**
   * Changes only a one-char input, XORing it with one key char; any other length comes back as its
   * char array.
   */
  private static char[] encode(String value) {
    char[] v = value.toCharArray();
    if (v.length == 1) {
      //Make sure to decode single char strings
      v[0] = (char) (v[0] ^ '\u001e');
    }
    return v;
  }
  /**
   * XORs each char with a key char chosen by its index mod 5, then interns the result.
   */
  private static String decode(char[] b) {

    for (int i = 0, l=b.length; i < l; i++) {
      switch (i%5) {
        case 0:
          b[i] ^= (char) ',';
          break;
        case 1:
          b[i] ^= (char) '8';
          break;
        case 2:
          b[i] ^= (char) '`';
          break;
        case 3:
          b[i] ^= (char) '2';
          break;
        default:
          b[i] ^= (char) '\u001e';
      }
    }
    return new String(b).intern();
  }
}
