/*
 * Exit point for endpoint calls. getCallDetails builds an EnvironmentCorrelationInfo context from
 * the intercepted environment, and createExitCallFor wraps a given context together with the
 * environment in a WebServiceEntryInterceptor. The name and description are built once when the
 * class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class WebMethodsEndpointInterceptor extends WebServiceExitPoint {
   private static final String name;
   private static final String description;

   // Reverses the XOR obfuscation applied to string literals.
   private static String decodeString(char[] chars) {
      int len = chars.length;
      char[] work = chars;

      // The key cycles through five values by index modulo 5; the passed array is overwritten in
      // place and then interned as a String.
      for(int i = 0; len > i; ++i) {
         char c = work[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 28;
            break;
         case 1:
            key = 26;
            break;
         case 2:
            key = 119;
            break;
         case 3:
            key = 25;
            break;
         default:
            key = 23;
         }

         work[i] = (char)(c ^ key);
      }

      return (new String(work)).intern();
   }

   static {
      // Both values are fixed at class load, so getName and getDescription return the same
      // interned strings for every instance.
      description = decodeString("".toCharArray());
      name = decodeString("".toCharArray());
   }

   @Override
   protected CallContext getCallDetails(MethodExecutionEnvironment environment) {
      return new EnvironmentCorrelationInfo(environment);
   }

   @Override
   protected ExitCall createExitCallFor(MethodExecutionEnvironment environment, CallContext callContext) {
      // The callContext passed in is handed on unchanged to the new exit call.
      return new WebServiceEntryInterceptor(environment, callContext);
   }

   @Override
   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }
}
