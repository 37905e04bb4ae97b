package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * The interceptor that reads the thrift correlation data.
 * <p>
 * While the correlationState is set, the value returned by the intercepted read method (a ByteBuffer or a byte array)
 * is read as the correlation string and handed to the transaction monitor. The correlationState is then turned off again
 * and the payload of the thread's caller trace entry is cleared.
 */
public class ThriftBinaryProtocolCorrelationReaderInterceptor extends AbstractBciInterceptor {

  /**
   * Interceptor class id
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationReaderInterceptor.ordinal();

  private static final long UNSET_CORRELATION_ID = -1l;

  private static final Logger logger = Logger.getLogger(decode(encode("")));

  private static final String interceptorName = decode(encode(""));
  private static final ReentrancyGuard correlationState = new ReentrancyGuard(null);

  private static final String[] strings = new String[] {
      decode(encode("")),
      decode(encode("")),
      decode(encode("")),
      decode(encode("")),
      decode(encode("")),
      decode(encode("")),
      decode(encode("")),
      decode(encode("")),
      decode(encode("")),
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
    return interceptorName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return strings[11];
  }

  @Override
  public Object onMethodBeginTracked(Object classObject, String className, String methodName, Object[] params, int lineNumber) {
    //Nothing to do here - the correlation is read when the method ends.
    return null;
  }
    @Override
  public void onMethodEndTracked(Object classObject, Object param1, String className, String methodName, Object[] params, Throwable throwable, Object guard, int lineNumber) {
    if (correlationState.isMarked()) {
      this.handlePayload(guard);
      TransactionContext4 ctx = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
      if (ctx != null) {
        ctx.setPayload(null);
      }
    }
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    return true;
  }

  @Override
  public boolean shouldPassReturnValueToOnMethodEnd() {
    return true;
  }

  public static void reset() {
    correlationState.mark();
  }

  /**
   * Reads the correlation string from the returned buffer or byte array and hands it to the transaction monitor.
   * @param guard the value returned by the intercepted method
   */
  private void handlePayload(Object guard) {
    if (guard != null) {
      try {
        String parentTxString = null;
        if (guard instanceof ByteBuffer) {
          parentTxString = this.decodeBuffer((ByteBuffer) guard);
        } else if (guard instanceof byte[]) {
          parentTxString = this.decodeBytes((byte[]) guard);
        }
        if (parentTxString != null) {
          TransactionMonitorService3.getTransactionMonitor().correlate(parentTxString);

          //turn the correlationState off again
          correlationState.reset();

          ThriftInterceptor.clearGuard();
          if (!AgentFlags.alternatePath) {
            return;
          }
        }
        logger.warn(strings[10]);
      } catch (UnsupportedEncodingException e) {
        logger.error(strings[9], e);
      }
    }

  }

  /**
   * Read the correlation string from the backing array of the buffer
   * @param guard
   */
  private String decodeBuffer(ByteBuffer guard) throws UnsupportedEncodingException {
    String parentTxString = null;
    if (guard.hasArray()) {
      byte[] encoded = guard.array();
      int offset = guard.position();
      int length = guard.limit() - guard.position();
      parentTxString = new String(encoded, offset, length, strings[0]);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[4] + length + strings[5] + offset + strings[8] + strings[6] + ThriftBinaryProtocolCorrelationWriter.byteBufferMarker + strings[3] + parentTxString + "");
      }
    } else {
      logger.warn(strings[7]);
    }
    return parentTxString;
  }

  /**
   * Read the correlation string from the array
   * @param guard
   */
  private String decodeBytes(byte[] guard) throws UnsupportedEncodingException {

    String parentTxString = new String(guard, strings[0]);
    if (logger.isDebugEnabled()) {
      logger.debug(strings[2] + parentTxString + strings[1] + ThriftBinaryProtocolCorrelationWriter.byteArrayMarker);
    }
    return parentTxString;
  }
  /**
   * Converts the string to chars for decoding
   * @param value
   * @return the chars of the value
   */
  private static char[] encode(String value) {
    char[] v = value.toCharArray();
    if (v.length == 1) {
      //Make sure to decode single char strings
      v[0] = (char) (v[0] ^ '}');
    }
    return v;
  }
  /**
   * Decodes the chars with a repeating five char key
   */
  private static String decode(char[] b) {

    for (int i = 0, l=b.length; i < l; i++) {
      switch (i%5) {
        case 0:
          b[i] ^= (char) 'O';
          break;
        case 1:
          b[i] ^= (char) 'A';
          break;
        case 2:
          b[i] ^= (char) 'g';
          break;
        case 3:
          b[i] ^= (char) '4';
          break;
        default:
          b[i] ^= (char) '}';
      }
    }
    return new String(b).intern();
  }
}
