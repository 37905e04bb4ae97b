/*
 * Treats intercepted calls as RMI exit calls of the current transaction. When RmiConfigListener
 * reports RMI disabled, entry returns null before any base-class work. Otherwise the base class
 * runs, and createExitCallState gives it one RmiCallContext per call. At exit capture that same
 * record is cast back, and its buildKey result becomes the snapshot exit call's detail string. A
 * single RMIExitCallProvider held by the interceptor supplies both the backend handler and the
 * exit point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class JrmpExitPointInterceptor extends AbstractExitPointInterceptor {
   private static Logger log;
   private static final int interceptorId;
   private static final String nameValue;
   private static final String descriptionValue;
   /**
    * One provider per interceptor instance. createExitCallHandler returns it for every call, and
    * getExitPointType asks it for the type.
    */
   private final RMIExitCallProvider exitPoint = new RMIExitCallProvider();
   private static final String traceMessage;

   @Override
   public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int mid) {
      boolean debug = log.isTraceEnabled();
      // Returning null without calling the superclass means none of the base tracking for this
      // call happens here. The trace message is written only when trace logging is on.
      if (!RmiConfigListener.isEnabled()) {
         if (debug) {
            log.trace(traceMessage);
         }

         return null;
      } else {
         return super.onMethodBeginTracked(target, className, methodName, params, mid);
      }
   }

   @Override
   public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable exceptionThrown, Object state, int mid) {
      super.onMethodEndTracked(target, returnValue, className, methodName, params, exceptionThrown, state, mid);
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
      // This record is what captureExitCallState later casts to RmiCallContext. Returning any
      // other TransactionRecord type would make that cast throw ClassCastException.
      return new RmiCallContext(this, target);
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
   protected boolean shouldTrackExitCall() {
      return true;
   }

   @Override
   protected boolean requiresExitCallTracking(TransactionRecord tx) {
      return true;
   }

   @Override
   protected ExitCallBackendInfo createExitCallHandler(
      Object target, String className, String methodName, Object[] args, Throwable exceptionThrown, Object returnValue, ExitCallFrame frame, TransactionRecord tx
   ) {
      return this.exitPoint;
   }

   @Override
   protected boolean shouldCaptureEntry(int feature) {
      return true;
   }

   @Override
   protected boolean shouldCaptureExit(int feature) {
      // Only entry capture is switched on, yet captureEntryState is empty. The detail string is
      // set in captureExitCallState instead.
      return false;
   }

   @Override
   protected void captureEntryState(
      Object target, String className, String methodName, Object[] args, Throwable exceptionThrown, Object returnValue, TransactionContext5 txCtx, int feature
   ) {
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
      // Relies on tx being the RmiCallContext made by createExitCallState. buildKey is handed this
      // class's logger.
      RmiCallContext context = (RmiCallContext)tx;
      String correlationHeader = context.buildKey(log);
      exitCall.setDetailString(correlationHeader);
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return this.exitPoint.getExitPointType();
   }

   static {
      traceMessage = decode("");
      nameValue = decode("");
      descriptionValue = decode("");
      log = Logger.getLogger(decode(""));
      // The id is the ordinal of this interceptor's constant in the registry enum, so it changes
      // if that enum's constants are reordered.
      interceptorId = FastInterceptorClassRegistry.Id.JRMPExitPointInterceptor.ordinal();
   }

   // Decodes an obfuscated string constant
   private static String decode(String encoded) {
      // Uses the same scheme as the other decoders in these files, with this class's own five
      // keys. The index mod 5 picks the XOR key, and a one-character input gets an extra XOR with
      // the last key before the loop.
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 67);
      }

      int length = chars.length;
      int index = 0;

      while (length > index) {
         char current = chars[index];
         switch(index % 5) {
            case 0:
               chars[index] = (char)(current ^ 84);
               break;
            case 1:
               chars[index] = (char)(current ^ 37);
               break;
            case 2:
               chars[index] = (char)(current ^ 72);
               break;
            case 3:
               chars[index] = (char)(current ^ 37);
               break;
            default:
               chars[index] = (char)(current ^ 67);
         }

         index++;
      }

      return new String(chars).intern();
   }
}
