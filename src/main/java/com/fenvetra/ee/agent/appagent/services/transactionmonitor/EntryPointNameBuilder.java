/*
 * Builds a name for an instrumented method call from the invoked object's class and either the
 * invoked method's name or a value read from an annotation on a public method of that class.
 * buildEntryName scans the class's public methods for such an annotation value, then assembles the
 * name in a StringBuilder. The decode and prepare helpers produce the class's string constants
 * once, during static initialization. Any exception during the build is logged as a warning and
 * yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class EntryPointNameBuilder {
   private static final Logger logger;
   public static final String nameSeparator = "";
   public static final String nameSuffix = "";
   /**
    * Filled by decode at class load: index 0 starts the debug message, indices 2 and 1 are the two
    * arguments given to ReflectionUtil.getAnnotationValue, and index 3 is the warning text.
    */
   private static final String[] strings = {decode(prepare("")), decode(prepare("")),
         decode(prepare("")),
         decode(prepare(""))};

   static {
      logger = Logger.getLogger(decode(prepare("")));
   }

   /**
    * Never throws to the caller. Both an empty result and any exception give null, so callers must
    * handle a missing name.
    */
   public static String buildEntryName(MethodExecutionEnvironment environment) {
      int flowFlag = AgentFlags.controlFlowFlag;
      try {
         StringBuilder builder = new StringBuilder();
         String prefix = null;
         String annotatedName = null;
         String displayName = BaseExitCallCollector.toDisplayName(environment.getInvokedObject().getClass().getName());
         // getMethods returns only public methods, inherited ones included, so an annotation on a
         // non-public method is not seen.
         Method[] methods = environment.getInvokedObject().getClass().getMethods();
         int length = methods.length;
         int i = 0;
         // Takes the first annotation value found on a public method with the invoked method's name
         while(i < length) {
            Method method = methods[i];
            check: {
               try {
                  if(!method.getName().equals(environment.getMethodName())) {
                     break check;
                  }

                  // A ReflectionException2 here only skips the current method. Any other
                  // exception, such as a ClassCastException from the String[] cast below, leaves
                  // through the outer catch and yields null.
                  Object value = ReflectionUtil.getAnnotationValue(method, strings[2], strings[1]);
                  if(value == null) {
                     break check;
                  }

                  String[] values = (String[])value;
                  if(values == null || values.length <= 0) {
                     break check;
                  }

                  // Only the first array element is used, and an empty array counts as no
                  // annotation.
                  annotatedName = values[0];
               } catch (ReflectionException2 e) {
                  break check;
               }

               // With flowFlag zero the scan stops at the first method that yields a name, so
               // later overloads with the same name are not consulted.
               if(flowFlag == 0) {
                  break;
               }
            }

            i++;
            if(flowFlag != 0) {
               break;
            }
         }

         output: {
            if(prefix != null) {
               if(annotatedName != null) {
                  builder.append(prefix);
                  if(!annotatedName.startsWith("")) {
                     builder.append("");
                  }

                  builder.append(annotatedName);
                  if(flowFlag == 0) {
                     break output;
                  }
               }

               builder.append(prefix);
               builder.append("");
               builder.append(environment.getMethodName());
               if(flowFlag == 0) {
                  break output;
               }
            }

            // With no prefix, an annotation gives displayName, a literal joiner when annotatedName
            // does not already start with it, and then annotatedName. Without an annotation the
            // result is displayName, the literal and the invoked method's name.
            if(annotatedName != null) {
               if(displayName != null) {
                  builder.append(displayName);
                  if(!annotatedName.startsWith("")) {
                     builder.append("");
                  }
               }

               builder.append(annotatedName);
               if(flowFlag != 0) {
                  builder.append(displayName);
                  builder.append("");
                  builder.append(environment.getMethodName());
               }
            } else {
               builder.append(displayName);
               builder.append("");
               builder.append(environment.getMethodName());
            }
         }

         // The guard skips building the concatenated message when debug output is off.
         if(logger.isDebugEnabled()) {
            logger.debug(strings[0] + builder.toString());
         }

         return builder.length() != 0?builder.toString():null;
      } catch (Exception e) {
         logger.warn(strings[3], e);
         return null;
      }
   }

   /**
    * Only a one-character input gets this extra XOR with 0x46. That character, at position 0, ends
    * up XORed with both 0x46 and 56 once decode runs.
    */
   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 0x46;
      }

      return chars;
   }

   // Reverses the position-dependent XOR applied to the stored string constants.
   private static String decode(char[] chars) {
      int length = chars.length;

      // The key cycles with period five: position 7 gives 7 % 5 = 2 and key 48, and position 10
      // gives key 56. Interning lets equal results share one String instance.
      for(int i = 0; length > i; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 56;
            break;
         case 1:
            key = 10;
            break;
         case 2:
            key = 48;
            break;
         case 3:
            key = 90;
            break;
         default:
            key = 70;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}
