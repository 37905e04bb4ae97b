/*
 * Call context that reads service name, transport URL and operation name reflectively from the
 * invoked object and from the second method argument. The constructor captures both values from
 * the environment. Each getter resolves a declared method or field by name and caches any Method
 * in a static volatile field shared by all instances. On its first failure, a getter logs an error
 * and clears a static flag, so it returns null on every later call. The lookup names and log texts
 * sit in strings, built once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class WebMethodsServiceCallState extends BaseCallContext {
   /**
    * The second parameter value of the intercepted call, read by getOperationName.
    */
   private Object argument = null;
   private Object invokedObject = null;
   private static Logger logger;
   private static final Object[] args;
   /**
    * These flags start true and are only ever cleared, each by its own getter's failure, which
    * turns that lookup off for the whole process.
    */
   private static volatile boolean nameLookupEnabled;
   private static volatile boolean argumentNameEnabled;
   private static volatile boolean chainLookupEnabled;
   /**
    * Each cached Method is filled on its first successful lookup and then reused by all instances,
    * even when a later invoked object has a different class.
    */
   private static volatile Method nameMethod;
   private static volatile Method intermediateMethod;
   private static volatile Method resultMethod;
   private static final String[] strings;

   // Reverses the XOR obfuscation applied to string literals.
   private static String decodeString(char[] chars) {
      int len = chars.length;
      char[] work = chars;

      // Each character is XORed with one of five keys picked by index modulo 5, and the result is
      // interned.
      for(int i = 0; len > i; ++i) {
         char c = work[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 93;
            break;
         case 1:
            key = 105;
            break;
         case 2:
            key = 47;
            break;
         case 3:
            key = 9;
            break;
         default:
            key = 96;
         }

         work[i] = (char)(c ^ key);
      }

      return (new String(work)).intern();
   }

   /**
    * Only single-character input is altered here, XORed with 96 before decodeString applies its
    * own key.
    */
   private static char[] decodeToChars(String encoded) {
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 96);
      }

      return chars;
   }

   protected WebMethodsServiceCallState(MethodExecutionEnvironment environment) {
      super(environment);
      boolean flipEnabled = AgentFlags.flipEnabled;
      // Index 1 is read without a length check, so the environment must carry at least two
      // parameter values.
      this.argument = environment.getParamValues()[1];
      this.invokedObject = environment.getInvokedObject();
      if (logger.isDebugEnabled()) {
         // Builds the message by calling all three getters, so any lookup failure there clears its
         // flag during construction.
         logger.debug(strings[9] + this.getServiceName() + strings[8] + this.getOperationName() + strings[7] + this.getTransportUrl());
      }

      // Toggles the shared agent flag when enabled.
      if (flipEnabled) {
         AgentFlags.flipState = !AgentFlags.flipState;
      }

   }

   @Override
   public String getServiceName() {
      if (nameLookupEnabled) {
         try {
            Method method = nameMethod;
            if (method == null) {
               // The no-argument method is looked up on the superclass of the invoked object's
               // runtime class and made accessible before it is cached.
               method = this.invokedObject.getClass().getSuperclass().getDeclaredMethod(strings[1], ReflectionConstants.NO_PARAM_TYPES);
               method.setAccessible(true);
               nameMethod = method;
            }

            // The raw result is converted to text by StringUtils.toStringValue.
            return StringUtils.toStringValue(method.invoke(this.invokedObject, ReflectionConstants.NO_ARGS));
         } catch (Throwable e) {
            logger.error(strings[0] + this.invokedObject.getClass(), e);
            nameLookupEnabled = false;
         }
      }

      return null;
   }

   @Override
   public String getTransportUrl() {
      if (chainLookupEnabled) {
         try {
            Method method = intermediateMethod;
            if (method == null) {
               method = this.invokedObject.getClass().getSuperclass().getDeclaredMethod(strings[4], ReflectionConstants.NO_PARAM_TYPES);
               method.setAccessible(true);
               intermediateMethod = method;
            }

            // First step of a two-step chain: a no-argument call on the invoked object yields an
            // intermediate object, on which a one-String method is then called with the fixed
            // value in args.
            Object intermediate = method.invoke(this.invokedObject, ReflectionConstants.NO_ARGS);
            method = resultMethod;
            if (method == null) {
               // Resolved on the intermediate object's own class, not on its superclass.
               method = intermediate.getClass().getDeclaredMethod(strings[5], ReflectionConstants.STRING_PARAM_TYPES);
               method.setAccessible(true);
               resultMethod = method;
            }

            // The result is cast to String, so a non-String return lands in the catch and disables
            // the chain.
            return (String)method.invoke(intermediate, args);
         } catch (Throwable e) {
            logger.error(strings[6] + this.invokedObject.getClass(), e);
            chainLookupEnabled = false;
         }
      }

      return null;
   }

   @Override
   public String getOperationName() {
      if (argumentNameEnabled) {
         try {
            // The field is read by name from the argument through ReflectionUtil and cast to
            // String.
            return (String)ReflectionUtil.getFieldValue(this.argument, strings[2]);
         } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
               logger.error(strings[3] + this.invokedObject.getClass(), e);
            }

            // Cleared even when the exception is suppressed; suppression only skips the log line.
            argumentNameEnabled = false;
         }
      }

      return null;
   }

   static {
      String[] values = new String[10];
      values[0] = decodeString(decodeToChars(""));
      values[1] = decodeString(decodeToChars(""));
      values[2] = decodeString(decodeToChars(""));
      values[3] = decodeString(decodeToChars(""));
      values[4] = decodeString(decodeToChars(""));
      values[5] = decodeString(decodeToChars(""));
      values[6] = decodeString(decodeToChars(""));
      values[7] = decodeString(decodeToChars(""));
      values[8] = decodeString(decodeToChars(""));
      values[9] = decodeString(decodeToChars(""));
      strings = values;
      logger = Logger.getLogger(decodeString(decodeToChars("")));
      // The single argument passed to the second method of the transport URL chain.
      args = new Object[]{decodeString(decodeToChars(""))};
      nameLookupEnabled = true;
      argumentNameEnabled = true;
      chainLookupEnabled = true;
   }
}
