/*
 * Reads a correlation string placed near the end of an incoming CQL message buffer and hands it to
 * the thread's transaction monitor. onMethodBeginTracked takes the buffer from a field of the
 * third argument. It walks back from the end of the readable data to a marker int, then to the
 * length int before it, then to the string bytes before that, checking each position against the
 * buffer's limit. readIntAt and readString make the reflective reads with per-thread argument
 * arrays and a per-thread byte buffer, so repeated calls on one thread reuse the same objects. A
 * string found this way becomes the correlation string, a 30-second timer is scheduled on the
 * thread's context, and the end hook is turned off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CQLRemotingIncomingCorrelationInterceptor extends AbstractBciInterceptor {
   private static final int interceptorId;
   private static final String interceptorName;
   private static final String interceptorDescription;
   private static final Logger logger;

   /**
    * Parameter list (int) of the reflective int read.
    */
   private static final Class<?>[] intArgTypes;
   /**
    * Parameter list of the reflective bytes read: position, target array, offset and length.
    */
   private static final Class<?>[] readArgTypes;

   private static final int BUFFER_SIZE = 1024;
   /**
    * Both bounds are exclusive, so an accepted length runs from 21 to 1023.
    */
   private static final int MIN_STRING_LENGTH = 20;
   private static final int MAX_STRING_LENGTH = 1024;
   /**
    * Delay in milliseconds passed to the context's timer once a correlation string is set.
    */
   private static final long TIMEOUT_MS = 30000;

   /**
    * Each thread fills its own argument arrays, so concurrent calls do not overwrite each other's
    * arguments.
    */
   private static final ThreadLocal<Object[]> reflectArgsThreadLocal;
   private static final ThreadLocal<Object[]> argsThreadLocal;
   private static final ThreadLocal<byte[]> bufferThreadLocal;

   private static final String[] strings;

   public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] objectArgs, int frameId) {
      // When this flag is off, each labeled break below skips the remaining debug lines and the
      // method returns as soon as the checks end. When it is on, control falls through every later
      // log call down to strings[11].
      final boolean trace = AgentFlags.flowFlag;
      // Requires at least three arguments, which shouldPassParamsToOnMethodBegin makes available.
      Object registerBuffer = readBufferField(objectArgs[2]);
      if (registerBuffer != null) {
         try {
            // Lower bound of the readable region; every position computed below must be strictly
            // above it.
            int limit =  (Integer)ReflectionUtil.invokeMethod(registerBuffer, strings[16]);
            // the marker int sits just before the end of the readable data
            int streamPosition = (Integer)ReflectionUtil.invokeMethod(registerBuffer, strings[13]) - 6;
            // Example: if strings[13] returns 200 and limit is 100, the marker is read at 194.
            if (streamPosition > limit) {
               markerCheck:
               {
                  // A failed read gives Integer.MIN_VALUE, which never equals the marker, so
                  // control goes to the else branch.
                  int sync = readIntAt(registerBuffer, streamPosition);
                  // marker that is preceded by the length of the correlation string
                  if (sync == -1091568946) {
                     logger.debug(strings[14]);

                     // The length int takes the 4 bytes just before the marker, which is position
                     // 190 in the example.
                     int minusPos = streamPosition - 4;
                     if (minusPos > limit) {
                        int len = readIntAt(registerBuffer, minusPos);
                        lengthCheck:
                        {
                           // A failed read (Integer.MIN_VALUE) falls outside this range, so a
                           // broken length is rejected like an out-of-range one.
                           if ((len > MIN_STRING_LENGTH) && (len < MAX_STRING_LENGTH)) {
                              if (logger.isDebugEnabled()) {
                                 logger.debug(strings[18] + len);
                              }

                              // The string bytes end where the length int starts. A length of 50
                              // gives startPos 190 - 50 = 140, which is above the limit of 100, so
                              // bytes 140 to 189 are read.
                              int startPos = minusPos - len;
                              if (startPos > limit) {
                                 String stringValue = readString(registerBuffer, startPos, len);
                                 if (stringValue != null) {
                                    if (logger.isDebugEnabled()) {
                                       logger.debug(strings[10] + stringValue);
                                    }

                                    // The correlation string is set first, and the timer is then
                                    // scheduled on this thread's context.
                                    TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
                                    transactionMonitor.setCorrelationString(stringValue);
                                    TransactionContext3 txCtx = transactionMonitor.getThreadContext();

                                    txCtx.getTimer().schedule(TIMEOUT_MS, txCtx);
                                    if (trace) {
                                       logger.debug(strings[8]);
                                    }
                                 } else {
                                    // A null string means the read or the charset decode failed,
                                    // and nothing is set on the monitor.
                                    logger.debug(strings[8]);
                                 }

                                 if (!trace) {
                                    break lengthCheck;
                                 }
                              }

                              logger.debug(strings[15]);
                              if (!trace) {
                                 break lengthCheck;
                              }
                           }

                           if (logger.isDebugEnabled()) {
                              logger.debug(strings[12] + len);
                           }
                        }

                        if (!trace) {
                           break markerCheck;
                        }
                     }

                     logger.debug(strings[9]);
                     if (trace) {
                        logger.debug(strings[17]);
                     }
                  } else {
                     logger.debug(strings[17]);
                  }
               }

               if (!trace) {
                  // Without the flow flag, every path through the checks returns here and skips
                  // the log at strings[11].
                  return null;
               }
            }

            // Reached when the marker position is not above the limit, or after the checks when
            // the flow flag is on.
            logger.debug(strings[11]);
         } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
               logger.error(strings[1] + e);
               logger.debug(strings[2], e);
            }
         }
      }

      return null;
   }

   public void onMethodEndTracked(Object invokedObject, Object executionState, String className, String methodName, Object[] args, Throwable result, Object returnValue, int frameId) {
   }

   private Object readBufferField(Object object) {
      Object registerBuffer = null;

      try {
         // A null here, from the field itself or after a logged reflection failure, makes
         // onMethodBeginTracked do nothing.
         registerBuffer = ReflectionUtil.getFieldValue(object, strings[3]);
         if (registerBuffer == null) {
            logger.debug(strings[0]);
         }
      } catch (ReflectionException2 e) {
         if (!e.isSuppressed()) {
            logger.error(strings[1] + e);
            logger.debug(strings[2], e);
         }
      }

      return registerBuffer;
   }

   private String readString(Object registerBuffer, int startPos, int len) {
      String stringValue = null;

      try {
         Object[] args = argsThreadLocal.get();
         // The buffer is at least len bytes and zeroed, so the decoded string holds only the bytes
         // just read.
         byte[] buffer = acquireBuffer(len);
         args[0] = startPos;
         args[1] = buffer;
         args[2] = 0;
         args[3] = len;
         // Copies len bytes starting at startPos into the buffer at offset 0.
         ReflectionUtil.invokeMethod(registerBuffer, strings[6], readArgTypes, args);
         // strings[7] names the charset; an unsupported one yields null without logging.
         stringValue = new String(buffer, 0, len, strings[7]);
      } catch (ReflectionException2 e) {
         if (!e.isSuppressed()) {
            logger.error(strings[1] + e);
            logger.debug(strings[2], e);
         }
      } catch (UnsupportedEncodingException e) {
      }

      return stringValue;
   }

   private byte[] acquireBuffer(int len) {
      byte[] buffer = bufferThreadLocal.get();
      // The buffer grows by a single doubling: a 700-byte length finds the initial 512 too small
      // and gets a new 1024-byte buffer, which is kept for later calls on this thread.
      if (buffer.length < len) {
         buffer = new byte[buffer.length * 2];
         bufferThreadLocal.set(buffer);
      }

      // Zeroing clears bytes left over from a longer earlier string.
      Arrays.fill(buffer, (byte)0);
      return buffer;
   }

   private static int readIntAt(Object registerBuffer, int startPos) {
      // Returned when the read fails. Callers compare it against the marker and the length range,
      // and it passes neither.
      int retVal = Integer.MIN_VALUE;
      Object[] args = reflectArgsThreadLocal.get();
      args[0] = startPos;

      try {
         retVal = (Integer)ReflectionUtil.invokeMethod(registerBuffer, strings[4], intArgTypes, args);
      } catch (ReflectionException2 e) {
         if (!e.isSuppressed()) {
            logger.error(strings[5] + e);
            logger.debug(strings[2], e);
         }
      }

      return retVal;
   }

   public int getInterceptorId() {
      return interceptorId;
   }

   public String getName() {
      return interceptorName;
   }

   public String getDescription() {
      return interceptorDescription;
   }

   /**
    * Needed because onMethodBeginTracked reads the third argument.
    */
   public boolean shouldPassParamsToOnMethodBegin() {
      return true;
   }

   /**
    * The end hook is not called, which is why onMethodEndTracked is empty.
    */
   public boolean shouldCallOnMethodEnd() {
      return false;
   }

   private static char[] toXorChars(String chars) {
      char[] chars2 = chars.toCharArray();
      if (chars2.length == 1) {
         chars2[0] ^= 69;
      }

      return chars2;
   }

   private static String decodeChars(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      // Masks cycle by index modulo 5 (25, 65, 16, 62, 69), applied after toXorChars has XORed a
      // lone character with 69. Index 3, for example, uses mask 62.
      for(int index = 0; length > index; ++index) {
         int maskIdx = index % 5;
         int mask;
         switch (maskIdx) {
            case 0:
               mask = 25;
               break;
            case 1:
               mask = 65;
               break;
            case 2:
               mask = 16;
               break;
            case 3:
               mask = 62;
               break;
            default:
               mask = 69;
         }

         result[index] ^= mask;
      }

      return (new String(result)).intern();
   }

   static {
      // The thread locals are created first; each builds its initial value per thread on the first
      // get.
      reflectArgsThreadLocal = new ReflectArgsThreadLocal();
      argsThreadLocal = new ArgsThreadLocal();
      bufferThreadLocal = new BufferThreadLocal();
      String[] decoded = new String[19];
      decoded[0] = decodeChars(toXorChars(""));
      decoded[1] = decodeChars(toXorChars(""));
      decoded[2] = decodeChars(toXorChars(""));
      decoded[3] = decodeChars(toXorChars(""));
      decoded[4] = decodeChars(toXorChars(""));
      decoded[5] = decodeChars(toXorChars(""));
      decoded[6] = decodeChars(toXorChars(""));
      decoded[7] = decodeChars(toXorChars(""));
      decoded[8] = decodeChars(toXorChars(""));
      decoded[9] = decodeChars(toXorChars(""));
      decoded[10] = decodeChars(toXorChars(""));
      decoded[11] = decodeChars(toXorChars(""));
      decoded[12] = decodeChars(toXorChars(""));
      decoded[13] = decodeChars(toXorChars(""));
      decoded[14] = decodeChars(toXorChars(""));
      decoded[15] = decodeChars(toXorChars(""));
      decoded[16] = decodeChars(toXorChars(""));
      decoded[17] = decodeChars(toXorChars(""));
      decoded[18] = decodeChars(toXorChars(""));
      strings = decoded;
      interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingIncomingCorrelationInterceptor.ordinal();
      interceptorName = decodeChars(toXorChars(""));
      interceptorDescription = decodeChars(toXorChars(""));
      logger = Logger.getLogger(decodeChars(toXorChars("")));
      // The argument type lists are set last, since only reflective calls made after
      // initialisation read them.
      intArgTypes = new Class[]{Integer.TYPE};
      readArgTypes = new Class[]{Integer.TYPE, byte[].class, Integer.TYPE, Integer.TYPE};
   }

   /** The thread's argument of the reflective int read. */
   private static final class ReflectArgsThreadLocal extends ThreadLocal<Object[]> {
      @Override
      protected Object[] initialValue() {
         return new Object[1];
      }
   }

   /** The thread's (position, buffer, offset, length) arguments of the reflective bytes read. */
   private static final class ArgsThreadLocal extends ThreadLocal<Object[]> {
      @Override
      protected Object[] initialValue() {
         return new Object[4];
      }
   }

   /** The thread's buffer for the correlation string: one doubling holds the longest accepted (MAX_STRING_LENGTH). */
   private static final class BufferThreadLocal extends ThreadLocal<byte[]> {
      @Override
      protected byte[] initialValue() {
         return new byte[MAX_STRING_LENGTH / 2];
      }
   }
}
