/*
 * Entry point detector for the PHP_WORDPRESS business transaction and entry point types. It
 * supplies the base class with a name, computed once at class load, and a default endpoint
 * strategy.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class WordPressEntryPointDetector extends AbstractEntryPointDetector {
   private static final String frameworkName;

   static {
      // Reverses the position-dependent XOR applied to the stored name
      char[] chars = "".toCharArray();
      int length = chars.length;

      // The key repeats every five positions: position 5 gives 5 % 5 = 0 and key 100. No
      // single-character pre-step is applied here.
      for(int i = 0; length > i; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 100;
            break;
         case 1:
            key = 53;
            break;
         case 2:
            key = 81;
            break;
         case 3:
            key = 107;
            break;
         default:
            key = 37;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      // Interning lets getName return one shared instance.
      frameworkName = (new String(chars)).intern();
   }

   @Override
   protected EndpointStrategy createEndpointStrategy() {
      // A new DefaultEndpointStrategy is created on each call rather than shared.
      return new DefaultEndpointStrategy();
   }

   @Override
   protected String getName() {
      return frameworkName;
   }

   public WordPressEntryPointDetector() {
      super(BusinessTransactionType.PHP_WORDPRESS, TransactionEntryPointType.PHP_WORDPRESS);
   }
}
