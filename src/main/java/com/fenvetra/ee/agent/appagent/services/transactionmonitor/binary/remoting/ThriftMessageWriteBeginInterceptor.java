/*
 * Calls ThriftBinaryProtocolCorrelationWriter.reset() at the start of each intercepted write and
 * logs a debug message when debug logging is on. It returns no guard, and its method-end hook is
 * empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import org.apache.log4j.Logger;

/**
 * The interceptor used at the start of a write to the thrift protocol.
 * <p>
 * It resets the correlation writer on method begin.
 */
public class ThriftMessageWriteBeginInterceptor extends AbstractBciInterceptor {

  /**
   * Each constant is computed once at class load by passing a literal through encode and then
   * decode.
   */
  private static final String name = decode(encode(""));
  private static final String description = decode(encode(""));
  private static final Logger logger = Logger.getLogger(decode(encode("")));
  private static final String debugMessage = decode(encode(""));

  /**
   * Interceptor class id
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftMessageWriteBeginInterceptor.ordinal();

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
    // The reset runs before the intercepted method body, on every call.
    ThriftBinaryProtocolCorrelationWriter.reset();
    if (logger.isDebugEnabled()) {
      logger.debug(debugMessage);
    }
    return null;
  }
  
  /**
   * Does nothing, because all the work happens on method begin.
   */
  @Override
  public void onMethodEndTracked(Object classObject, Object param1, String className, String methodName, Object[] params, Throwable throwable, Object guard, int lineNumber) {
  }
  
  /**
   * Changes only a one-char input, XORing it with one key char; other lengths come back unchanged
   * as a char array.
   */
  private static char[] encode(String value) {
    char[] v = value.toCharArray();
    if (v.length == 1) {
      //Make sure to decode single char strings
      v[0] = (char) (v[0] ^ 'q');
    }
    return v;
  }
  /**
   * XORs each char with a key char chosen by its index mod 5, then interns the resulting string.
   */
  private static String decode(char[] b) {

    for (int i = 0, l=b.length; i < l; i++) {
      switch (i%5) {
        case 0:
          b[i] ^= (char) 'c';
          break;
        case 1:
          b[i] ^= (char) ';';
          break;
        case 2:
          b[i] ^= (char) '8';
          break;
        case 3:
          b[i] ^= (char) '*';
          break;
        default:
          b[i] ^= (char) 'q';
      }
    }
    return new String(b).intern();
  }
}
