/*
 * Exit point for service invocations. It supplies a WebMethodsServiceCallState for each
 * intercepted call, so service, operation and URL come from reflective lookups on the invoked
 * object and its argument. That context is then wrapped in a WebServiceCallInterceptor. The name
 * and description are built once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class WebMethodsServiceInterceptor extends WebServiceExitPoint {
   private static final String name;
   private static final String description;

   // Reverses the XOR obfuscation applied to string literals.
   private static String decodeString(char[] chars) {
      int len = chars.length;
      char[] work = chars;

      // One of five keys is chosen by index modulo 5 and XORed into each character; the result is
      // interned.
      for(int i = 0; len > i; ++i) {
         char c = work[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 127;
            break;
         case 1:
            key = 29;
            break;
         case 2:
            key = 79;
            break;
         case 3:
            key = 108;
            break;
         default:
            key = 4;
         }

         work[i] = (char)(c ^ key);
      }

      return (new String(work)).intern();
   }

   static {
      // Fixed at class load and shared by all instances through getName and getDescription.
      description = decodeString("".toCharArray());
      name = decodeString("".toCharArray());
   }

   @Override
   protected CallContext getCallDetails(MethodExecutionEnvironment environment) {
      // Constructing this context reads the second parameter value, so the intercepted method must
      // pass at least two.
      return new WebMethodsServiceCallState(environment);
   }

   @Override
   protected ExitCall createExitCallFor(MethodExecutionEnvironment environment, CallContext callContext) {
      return new WebServiceCallInterceptor(environment, callContext);
   }

   @Override
   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }
}
