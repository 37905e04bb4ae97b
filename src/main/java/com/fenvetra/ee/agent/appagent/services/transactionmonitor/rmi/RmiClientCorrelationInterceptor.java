/*
 * Writes the current transaction's correlation header into a request object held in the
 * intercepted call's return value. It creates no exit call record, handler or tracking of its own,
 * and its exit-call capture is empty. captureEntryState builds the header from the transaction
 * context, or takes a no-correlation header, and passes it to injectCorrelationHeader. That method
 * stores it either in a map read from a field of the request or through a reflective two-argument
 * method call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.io.Serializable;
import java.util.Map;

public class RmiClientCorrelationInterceptor extends AbstractExitPointInterceptor {
   private static final int interceptorId;
   private static final String nameValue;
   private static final String descriptionValue;
   private static final Logger log;
   /**
    * Parameter types (String, Serializable) of the reflective method used when the request's map
    * field holds null.
    */
   private static final Class[] mapPutParamTypes;
   private static final String[] decodedStrings;

   @Override
   public boolean shouldPassReturnValueToOnMethodEnd() {
      return true;
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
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
   protected TransactionRecord createExitCallState(
      TransactionContext3 context,
      AbstractExitPointInterceptor interceptor,
      Object target,
      String className,
      String methodName,
      Object[] args,
      int feature
   ) {
      return null;
   }

   @Override
   protected boolean shouldTrackExitCall() {
      return false;
   }

   @Override
   protected boolean requiresExitCallTracking(TransactionRecord tx) {
      return false;
   }

   @Override
   protected ExitCallBackendInfo createExitCallHandler(
      Object target, String className, String methodName, Object[] args, Throwable exceptionThrown, Object returnValue, ExitCallFrame frame, TransactionRecord tx
   ) {
      return null;
   }

   @Override
   protected boolean shouldCaptureEntry(int feature) {
      return false;
   }

   @Override
   protected boolean shouldCaptureExit(int feature) {
      return true;
   }

   @Override
   protected void captureEntryState(
      Object target, String className, String methodName, Object[] args, Throwable exceptionThrown, Object returnValue, TransactionContext5 txCtx, int feature
   ) {
      try {
         String callId = null;
         // Without a transaction context, the no-correlation header is used instead, so a request
         // outside any transaction still receives a header value.
         if (txCtx != null) {
            callId = TransactionDefinitionSet.buildHeader(txCtx, txCtx.getRecord());
         } else {
            callId = TransactionDefinitionSet.getNoCorrelationHeader();
         }

         this.injectCorrelationHeader(returnValue, callId);
      } catch (ReflectionException2 e) {
         if (!e.isSuppressed()) {
            log.warn(decodedStrings[0], e);
         }
      }
   }

   @Override
   protected void captureExitCallState(
      TransactionRecord tx,
      Object target,
      String className,
      String methodName,
      Object[] args,
      Throwable exceptionThrown,
      Object returnValue,
      SnapshotExitCall exitCall
   ) {
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.RMI;
   }

   private void injectCorrelationHeader(Object request, String callId) throws ReflectionException2 {
      // A null request produces only a debug message, and nothing is injected.
      if (request == null) {
         if (log.isDebugEnabled()) {
            log.debug(decodedStrings[1] + callId + decodedStrings[5]);
         }

      } else {
         // Both paths store the header under the same key, decodedStrings[3]. It is either put
         // into the map read from the request's field or, when that field value is null, passed
         // with callId to the reflective method.
         Map sc = (Map)ReflectionUtil.getFieldValue(request, decodedStrings[6]);
         if (sc == null) {
            // No map field available: fall back to the setter method on the request
            ReflectionUtil.invokeMethod(request, decodedStrings[7], mapPutParamTypes, new Object[]{decodedStrings[3], callId});
            // Unless debug logging is on, the method-call path ends here.
            if (!log.isDebugEnabled()) {
               return;
            }

            log.debug(decodedStrings[9] + callId + decodedStrings[8] + decodedStrings[4]);
            if (!AgentFlags.flowFlag) {
               return;
            }
         }

         sc.put(decodedStrings[3], callId);
         if (log.isDebugEnabled()) {
            log.debug(decodedStrings[9] + callId + decodedStrings[8] + decodedStrings[2]);
         }
      }
   }

   static {
      decodedStrings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
      nameValue = decode("");
      descriptionValue = decode("");
      log = Logger.getLogger(decode(""));
      // The id is the ordinal of this interceptor's constant in the registry enum, so reordering
      // that enum changes it.
      interceptorId = FastInterceptorClassRegistry.Id.SpringRMIClientCorrelationInterceptor.ordinal();
      mapPutParamTypes = new Class[]{String.class, Serializable.class};
   }

   // Decodes an obfuscated string constant
   private static String decode(String encoded) {
      // Each character is XORed with one of five keys picked by index mod 5. A one-character input
      // is XORed with the index-4 key once before the loop and again inside it. The decoded string
      // is interned.
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 107);
      }

      int length = chars.length;
      int index = 0;

      while (length > index) {
         char current = chars[index];
         switch(index % 5) {
            case 0:
               chars[index] = (char)(current ^ 98);
               break;
            case 1:
               chars[index] = (char)(current ^ 91);
               break;
            case 2:
               chars[index] = (char)(current ^ 81);
               break;
            case 3:
               chars[index] = (char)(current ^ 97);
               break;
            default:
               chars[index] = (char)(current ^ 107);
         }

         index++;
      }

      return new String(chars).intern();
   }
}
