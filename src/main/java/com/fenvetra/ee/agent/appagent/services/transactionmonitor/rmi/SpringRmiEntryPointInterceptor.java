/*
 * Extracts a correlation header from the first argument of an intercepted call by reflection and
 * hands it to the RmiEventSink singleton before the inherited bean entry logic runs.
 * matchesInterceptedCall reports a match only while the sink holds a correlation string.
 * bindEntryPoint adds nothing of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class SpringRmiEntryPointInterceptor extends SpringBeanEntryInterceptor {
   private static final int interceptorId;
   private static final Logger log;
   private static final Class[] paramTypes;
   private static final String nameValue;
   private static final String descriptionValue;
   private static final String[] decodedStrings;

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int type) {
      // The flag is read once, before any work, so the toggle below depends on its value at entry
      // even if it changes during the superclass call.
      int flowFlag = AgentFlags.flowFlag ? 1 : 0;
      String correlationHeader = this.extractCorrelationHeader(params);
      // The sink is updated before the superclass method runs. A null header, whether none was
      // found or the lookup failed, is passed on as well.
      RmiEventSink.getInstance().handleCorrelationHeader(correlationHeader);
      Object result = super.onMethodBeginTracked(target, className, methodName, params, type);
      if (flowFlag != 0) {
         AgentFlags.flowToggle = !AgentFlags.flowToggle;
      }
      return result;
   }

   @Override
   public String getName() {
      return nameValue;
   }

   @Override
   public String getDescription() {
      return descriptionValue;
   }

   @Override
   protected boolean matchesInterceptedCall(Object target, String className, String methodName, Object[] params) {
      return RmiEventSink.getInstance().getCorrelationString() != null;
   }

   @Override
   protected void bindEntryPoint(TransactionContext3 txCtx, String className, TransactionContext2 tc) {
   }

   private String extractCorrelationHeader(Object[] params) {
      boolean traceEnabled = log.isTraceEnabled();
      if (traceEnabled) {
         log.trace(decodedStrings[0]);
      }

      String correlationHeader = null;
      // Null or empty params, or a null first argument, skip the lookup and yield null.
      if (params != null && params.length > 0) {
         Object request = params[0];
         if (request != null) {
            try {
               // Invokes a one-String-parameter method on the request with the shared lookup
               // arguments and casts the result to String.
               correlationHeader = (String)ReflectionUtil.invokeMethod(request, decodedStrings[2], paramTypes, CorrelationHeader.LOOKUP_ARGS);
               if (log.isDebugEnabled()) {
                  if (correlationHeader != null) {
                     log.debug(decodedStrings[5] + correlationHeader + decodedStrings[3]);
                     // With a header found and flowFlag off, the method returns early. Otherwise
                     // it also logs the second debug message. The returned value is the same
                     // either way.
                     if (!AgentFlags.flowFlag) {
                        return correlationHeader;
                     }
                  }

                  log.debug(decodedStrings[1]);
               }
            } catch (ReflectionException2 e) {
               if (!e.isSuppressed()) {
                  log.warn(decodedStrings[4], e);
               }
            }
         }
      }

      return correlationHeader;
   }

   static {
      decodedStrings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
      nameValue = decode("");
      descriptionValue = decode("");
      // The logger is named by nameValue, so nameValue has to be decoded on the line above first.
      log = Logger.getLogger(nameValue);
      interceptorId = FastInterceptorClassRegistry.Id.SpringRMIEntryPointInterceptor.ordinal();
      paramTypes = new Class[]{String.class};
   }

   // Decodes an obfuscated string constant
   private static String decode(String encoded) {
      // Unlike the other decoders in these files, there is no extra step for one-character input.
      // Each position is simply XORed with the key chosen by its index mod 5, and the result is
      // interned.
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;

      while (length > index) {
         char current = chars[index];
         switch(index % 5) {
            case 0:
               chars[index] = (char)(current ^ 28);
               break;
            case 1:
               chars[index] = (char)(current ^ 92);
               break;
            case 2:
               chars[index] = (char)(current ^ 15);
               break;
            case 3:
               chars[index] = (char)(current ^ 42);
               break;
            default:
               chars[index] = (char)(current ^ 37);
         }

         index++;
      }

      return new String(chars).intern();
   }
}
