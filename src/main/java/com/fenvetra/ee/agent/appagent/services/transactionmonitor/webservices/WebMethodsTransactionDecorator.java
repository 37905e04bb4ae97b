/*
 * HTTP exit interceptor that works from the fourth argument of the intercepted call.
 * createExitCall reads a named field from that argument and builds exit-call info only when the
 * value is a java.net.URL. captureEntryState resolves a correlation value for the transaction and
 * calls a two-String method on the same argument by reflection, attaching the value under a fixed
 * header name. Both methods catch every Throwable and log a warning instead of failing the
 * intercepted call. The texts, id and logger are set in the static block at the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitPointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.URL;

public class WebMethodsTransactionDecorator extends AbstractHttpInterceptor {
   private static final int interceptorId;
   private static final Logger logger;
   private static final String name;
   private static final String setHeaderMethod;
   private static final Class[] paramTypes;
   public static final String description;
   /**
    * Per-instance resolver that produces the header value in captureEntryState.
    */
   private final DefaultNameResolver correlator = new DefaultNameResolver();
   private static final String[] strings;

   // Reverses the XOR obfuscation applied to string literals.
   private static String decodeString(char[] chars) {
      int len = chars.length;
      char[] work = chars;

      // Each character is XORed with one of five keys chosen by index modulo 5, then the result is
      // interned.
      for(int i = 0; len > i; ++i) {
         char c = work[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 25;
            break;
         case 1:
            key = 72;
            break;
         case 2:
            key = 63;
            break;
         case 3:
            key = 118;
            break;
         default:
            key = 3;
         }

         work[i] = (char)(c ^ key);
      }

      return (new String(work)).intern();
   }

   /**
    * Only single-character input is altered here, XORed with 3 before decodeString applies its own
    * key.
    */
   private static char[] decodeToChars(String encoded) {
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 3);
      }

      return chars;
   }

   @Override
   protected HttpExitCallInfo createExitCall(Object target, String className, String methodName, Object[] args) {
      try {
         // A null fourth argument means no exit call. An args array shorter than four throws, and
         // the catch below turns that into a warning and null.
         if (args[3] == null) {
            return null;
         } else {
            Object value = ReflectionUtil.getFieldValue(args[3], strings[0]);
            // instanceof also rejects null, so a missing field value returns null without any
            // warning.
            if (!(value instanceof URL)) {
               return null;
            } else {
               URL url = (URL)value;
               return ExitPointFactory.fromUrl(url);
            }
         }
      } catch (Throwable e) {
         // The whole argument array is rendered by CollectionUtils2.toDisplayString so the log
         // shows what arrived.
         logger.warn(strings[1] + CollectionUtils2.toDisplayString(args), e);
         return null;
      }
   }

   @Override
   protected void captureEntryState(Object target, String className, String methodName, Object[] args, Throwable thrown, Object returnValue, TransactionContext5 transaction, int callIndex) {
      boolean debugEnabled = logger.isDebugEnabled();
      if (debugEnabled) {
         logger.debug(strings[3] + transaction);
      }

      try {
         String header = this.correlator.resolveName(transaction);
         // The header is set on args[3], the same object whose field supplied the URL, not on
         // target.
         ReflectionUtil.invokeMethod(args[3], setHeaderMethod, paramTypes, new Object[]{strings[5], header});
         if (debugEnabled) {
            logger.debug(strings[4] + header + "");
         }
      } catch (Throwable e) {
         // Any failure, including a missing method or a short args array, is logged as a warning
         // naming the target, and the call continues without the header.
         logger.warn(strings[2] + target, e);
      }

   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   static {
      // Six slots, read by index 0 to 5 in the methods above.
      String[] values = new String[6];
      description = decodeString(decodeToChars(""));
      name = decodeString(decodeToChars(""));
      setHeaderMethod = decodeString(decodeToChars(""));
      values[0] = decodeString(decodeToChars(""));
      values[1] = decodeString(decodeToChars(""));
      values[2] = decodeString(decodeToChars(""));
      values[3] = decodeString(decodeToChars(""));
      values[4] = decodeString(decodeToChars(""));
      values[5] = decodeString(decodeToChars(""));
      strings = values;
      // The id is the enum constant's ordinal, so reordering the registry's Id constants changes
      // what getInterceptorId returns.
      interceptorId = FastInterceptorClassRegistry.Id.WebMethodsTransactionDecorator.ordinal();
      logger = Logger.getLogger(decodeString(decodeToChars("")));
      paramTypes = new Class[]{String.class, String.class};
   }
}
