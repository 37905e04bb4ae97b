/*
 * HTTP exit interceptor for a client whose target URL arrives as the first argument.
 * createExitCall parses that argument and turns it into exit-call info through ExitPointFactory.
 * captureEntryState derives a correlation value for the current transaction with a
 * DefaultNameResolver, then passes it with a fixed header name to a two-String method invoked on
 * the target by reflection. The texts, interceptor id and logger all come from the static block.
 * strings is indexed by position, so reordering it changes what each call site logs or sends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitPointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class WebMethodsHttpClientInterceptor extends AbstractHttpInterceptor {
   private static final int interceptorId;
   public static final String description;
   public static final Logger logger;
   public static final String setHeaderMethod;
   public static final Class[] paramTypes;
   /**
    * Per-instance resolver, used only to produce the value sent in captureEntryState.
    */
   private final DefaultNameResolver correlator = new DefaultNameResolver();
   private static final String[] strings;

   // Reverses the XOR obfuscation applied to string literals.
   private static String decodeString(char[] chars) {
      int len = chars.length;
      char[] work = chars;

      // One of five keys is picked by index modulo 5 and XORed into each character; the result is
      // interned.
      for(int i = 0; len > i; ++i) {
         char c = work[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 62;
            break;
         case 1:
            key = 67;
            break;
         case 2:
            key = 4;
            break;
         case 3:
            key = 84;
            break;
         default:
            key = 59;
         }

         work[i] = (char)(c ^ key);
      }

      return (new String(work)).intern();
   }

   /**
    * Only single-character input is altered here, XORed with 59 before decodeString applies its
    * own key.
    */
   private static char[] decodeToChars(String encoded) {
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 59);
      }

      return chars;
   }

   static {
      // Seven slots, read by index 0 to 6 in the methods below, so the size and order here must
      // match those uses.
      String[] values = new String[7];
      description = decodeString(decodeToChars(""));
      setHeaderMethod = decodeString(decodeToChars(""));
      values[0] = decodeString(decodeToChars(""));
      values[1] = decodeString(decodeToChars(""));
      values[2] = decodeString(decodeToChars(""));
      values[3] = decodeString(decodeToChars(""));
      values[4] = decodeString(decodeToChars(""));
      values[5] = decodeString(decodeToChars(""));
      values[6] = decodeString(decodeToChars(""));
      strings = values;
      // The id is the enum constant's ordinal, so reordering the registry's Id constants changes
      // what getInterceptorId returns.
      interceptorId = FastInterceptorClassRegistry.Id.WebMethodsHTTPClientInterceptor.ordinal();
      logger = Logger.getLogger(decodeString(decodeToChars("")));
      // Matches the two arguments, header name and header value, passed to the reflective call in
      // captureEntryState.
      paramTypes = new Class[]{String.class, String.class};
   }

   @Override
   protected HttpExitCallInfo createExitCall(Object target, String className, String methodName, Object[] args) {
      // A null target yields null without logging. With a null first argument, an info message is
      // logged and null is returned.
      if (target != null) {
         if (args[0] != null) {
            try {
               // The argument's toString is parsed as a URL; a malformed value raises
               // MalformedURLException, which is handled below.
               return ExitPointFactory.fromUrl(new URL(args[0].toString()));
            } catch (MalformedURLException e) {
               if (logger.isDebugEnabled()) {
                  logger.debug(strings[5] + args[0], e);
               }

               // When continueAfterError is false, null is returned at once. Otherwise the code
               // falls through to the info message and still returns null.
               if (!AgentFlags.continueAfterError) {
                  return null;
               }
            }
         }

         logger.info(strings[6]);
      }

      return null;
   }

   @Override
   protected void captureEntryState(Object target, String className, String methodName, Object[] args, Throwable thrown, Object returnValue, TransactionContext5 transaction, int callIndex) {
      // Read once so that both debug messages follow the same setting.
      boolean debugEnabled = logger.isDebugEnabled();
      if (debugEnabled) {
         logger.debug(strings[1] + transaction);
      }

      try {
         String header = this.correlator.resolveName(transaction);
         // Reflection failures surface as ReflectionException2. They are logged at error level
         // only when not marked suppressed, and the call goes on without the header.
         ReflectionUtil.invokeMethod(target, setHeaderMethod, paramTypes, new Object[]{strings[0], header});
         if (debugEnabled) {
            logger.debug(strings[2] + header + "");
         }
      } catch (ReflectionException2 e) {
         if (!e.isSuppressed()) {
            logger.error(strings[3], e);
         }
      }

   }

   @Override
   protected boolean isTrackingEnabled() {
      // Always true, so this interceptor never turns tracking off.
      return true;
   }

   @Override
   public String getName() {
      return strings[4];
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }
}
