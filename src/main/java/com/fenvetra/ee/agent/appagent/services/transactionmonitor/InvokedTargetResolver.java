/*
 * Resolves the class and method name to report for an instrumented call. For an invoked object
 * whose class name hashes to targetClassNameHash, the class comes from a field read followed by
 * two method calls, and the name comes from a two-step method chain on the first parameter. For
 * any other class these reflective paths return null instead of falling back. Each path has its
 * own static switch, which turns reflection off for all later calls after the first unsuppressed
 * ReflectionException2; from then on the plain invoked class or method name is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.logging.AgentLogger;

public class InvokedTargetResolver {
   private static int targetClassNameHash;
   /**
    * Shared by every caller. Both flags start true, and the shown code only ever clears them.
    */
   private static boolean classReflectionEnabled;
   private static boolean nameReflectionEnabled;
   private static final String[] strings = {decode(prepare("")), decode(prepare("")),
         decode(prepare("")),
         decode(prepare("")),
         decode(prepare("")),
         decode(prepare("")), decode(prepare(""))};

   static {
      // Only the hash of the name is kept, so matching a class is a hashCode comparison.
      targetClassNameHash = decode(prepare("")).hashCode();
      classReflectionEnabled = true;
      nameReflectionEnabled = true;
   }

   /**
    * A ReflectionException2 whose isSuppressed is true still falls back to the invoked object's
    * class for this call but leaves reflection enabled.
    */
   public static Class getObjectClass(MethodExecutionEnvironment environment, AgentLogger logger) {
      try {
         if(classReflectionEnabled) {
            return reflectInvokedClass(environment);
         }
      } catch (ReflectionException2 e) {
         // Reflection is switched off after the first unexpected failure
         if(!e.isSuppressed()) {
            logger.error(strings[4], e);
            classReflectionEnabled = false;
         }
      }

      return getInvokedClass(environment);
   }

   private static Class getInvokedClass(MethodExecutionEnvironment environment) {
      return environment.getInvokedObject().getClass();
   }

   private static Class reflectInvokedClass(MethodExecutionEnvironment environment) throws ReflectionException2 {
      Object invokedObject = environment.getInvokedObject();
      // Only the known target class is inspected; it is identified by the hash of its name
      return invokedObject.getClass().getName().hashCode() == targetClassNameHash?(Class)ReflectionUtil.invokeMethod(ReflectionUtil.invokeMethod(ReflectionUtil.getFieldValue(invokedObject, strings[1]), strings[2]), strings[0]):null;
   }

   public static String resolveMethodName(MethodExecutionEnvironment environment, AgentLogger logger) {
      try {
         if(nameReflectionEnabled) {
            return reflectParamName(environment, logger);
         }
      } catch (ReflectionException2 e) {
         if(!e.isSuppressed()) {
            logger.error(strings[3], e);
            nameReflectionEnabled = false;
         }
      }

      return getMethodNameOf(environment, logger);
   }

   private static String reflectParamName(MethodExecutionEnvironment environment, AgentLogger logger) throws ReflectionException2 {
      // For a matching class, the first element of getParamValues is indexed without a length
      // check, so at least one parameter value is required. The chain's result is cast to String.
      return environment.getInvokedObject().getClass().getName().hashCode() == targetClassNameHash?(String)ReflectionUtil.invokeMethodChain(environment.getParamValues()[0], new String[]{strings[6], strings[5]}):null;
   }

   /**
    * Used once name reflection has been switched off, or when it threw for this call.
    */
   private static String getMethodNameOf(MethodExecutionEnvironment environment, AgentLogger logger) {
      return environment.getMethodName();
   }

   /**
    * A one-character input is XORed with 0x62 here, so at position 0 it ends up XORed with both
    * 0x62 and 54.
    */
   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 0x62;
      }

      return chars;
   }

   // Reverses the position-dependent XOR applied to the stored string constants.
   private static String decode(char[] chars) {
      int length = chars.length;

      // Position 6 gives 6 % 5 = 1 and key 74. The interned result lets equal constants share one
      // instance.
      for(int i = 0; length > i; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 54;
            break;
         case 1:
            key = 74;
            break;
         case 2:
            key = 124;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 98;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}
