/*
 * Supplies the fixed transaction definition and the class-match rules used for Scala/Akka
 * instrumentation, both published as static final fields. The static initializer decodes six
 * string constants with one repeating five-value key, then builds the definition and the matchers
 * from them. The definition bundles two interceptors that share the same first argument: an
 * in-process activity-producer correlation interceptor and an Akka consumer transformer. The
 * matchers are two CONTAINS rules on class names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaConsumerInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ScalaTransactionRules {
   /**
    * Substrings used by the two CONTAINS class-match rules.
    */
   private static final String firstPattern;
   private static final String secondPattern;
   /**
    * Built once at class load and shared by every reader.
    */
   public static final TransactionDefinition transactionDefinition;
   /**
    * Read-only, because createMatchers wraps the set as unmodifiable.
    */
   public static final Set<ClassMatchRule> matchers;
   private static final String[] STRINGS;

   /**
    * Each rule matches classes whose name contains one of the two patterns, so a class matching
    * either pattern is selected.
    */
   private static Set<ClassMatchRule> createMatchers() {
      HashSet matchers = new HashSet();
      StringMatch packageMatch = new StringMatch(StringMatchType.CONTAINS, firstPattern);
      matchers.add(new ClassMatchRule(packageMatch));
      packageMatch = new StringMatch(StringMatchType.CONTAINS, secondPattern);
      matchers.add(new ClassMatchRule(packageMatch));
      // Callers cannot add or remove rules; an attempt throws UnsupportedOperationException.
      return Collections.unmodifiableSet(matchers);
   }

   /**
    * STRINGS[3] is passed to both factory calls, so both interceptors target the same first
    * argument while differing in the second argument and the handler class. STRINGS[2] names the
    * definition.
    */
   private static TransactionDefinition createTransactionDefinition() {
      HashSet transactionInterceptors = new HashSet();
      // The first entry is registered as an interceptor and the second as a transformer, so the
      // two handler classes are applied through different factory paths.
      transactionInterceptors.add(TransactionInterceptorFactory.forInterceptor(STRINGS[3], STRINGS[0], ActivityProducerInProcessCorrelationInterceptor.class));
      transactionInterceptors.add(TransactionInterceptorFactory.forTransformer(STRINGS[3], STRINGS[1], AkkaConsumerInterceptor.class));
      return new TransactionDefinition(STRINGS[2], transactionInterceptors);
   }

   static {
      // Each literal is decoded by XOR with a five-value repeating key.
      String[] strings = new String[4];
      // Each of the six blocks below repeats one decode step: every character is XORed with 102,
      // 9, 83, 3 or 97 according to index % 5. For example, index 6 uses key 9.
      char[] chars = "".toCharArray();
      int length = chars.length;

      for(int index = 0; index < length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 102;
            break;
         case 1:
            key = 9;
            break;
         case 2:
            key = 83;
            break;
         case 3:
            key = 3;
            break;
         default:
            key = 97;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }

      // The first decoded value goes to secondPattern and the second to firstPattern, so the order
      // of these blocks is fixed by the assignments rather than the field order.
      secondPattern = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;

      for(int index = 0; index < length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 102;
            break;
         case 1:
            key = 9;
            break;
         case 2:
            key = 83;
            break;
         case 3:
            key = 3;
            break;
         default:
            key = 97;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }

      firstPattern = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;

      for(int index = 0; index < length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 102;
            break;
         case 1:
            key = 9;
            break;
         case 2:
            key = 83;
            break;
         case 3:
            key = 3;
            break;
         default:
            key = 97;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }

      strings[0] = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;

      for(int index = 0; index < length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 102;
            break;
         case 1:
            key = 9;
            break;
         case 2:
            key = 83;
            break;
         case 3:
            key = 3;
            break;
         default:
            key = 97;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }

      strings[1] = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;

      for(int index = 0; index < length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 102;
            break;
         case 1:
            key = 9;
            break;
         case 2:
            key = 83;
            break;
         case 3:
            key = 3;
            break;
         default:
            key = 97;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }

      strings[2] = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;

      for(int index = 0; index < length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 102;
            break;
         case 1:
            key = 9;
            break;
         case 2:
            key = 83;
            break;
         case 3:
            key = 3;
            break;
         default:
            key = 97;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }

      strings[3] = (new String(chars)).intern();
      // STRINGS must be assigned before createTransactionDefinition runs, because that method
      // reads it. Both patterns are likewise set before createMatchers.
      STRINGS = strings;
      transactionDefinition = createTransactionDefinition();
      matchers = createMatchers();
   }
}
