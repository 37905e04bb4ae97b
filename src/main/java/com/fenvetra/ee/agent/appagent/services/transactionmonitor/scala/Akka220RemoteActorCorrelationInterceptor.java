/*
 * After an intercepted Akka remote call returns, reads a correlation id from the call's first
 * argument. When the id holds either of two marker substrings, it drops the last entry of a list
 * inside the intercepted object and stashes the id with ExitCallNameCache.stashString.
 * Akka220RemoteProtocolInterceptor.onMethodBeginTracked later takes the id back with
 * popStashedName. onMethodEndTracked checks the gates and then calls popCorrelationId, which uses
 * matchesCorrelationHeader to decide the match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.List;

public class Akka220RemoteActorCorrelationInterceptor extends AbstractBciInterceptor {

   private static final int interceptorId;
   private static final String name;
   private static final String description;
   private static Logger logger;
   /**
    * Slots 1, 3 and 6 name the reflected method and fields, slots 7 and 8 hold the marker
    * substrings, and the rest are log texts.
    */
   private static final String[] messages = new String[10];

   static {
      description = charsToString(stringToChars(""));
      name = charsToString(stringToChars(""));
      messages[0] = charsToString(stringToChars(""));
      messages[1] = charsToString(stringToChars(""));
      messages[2] = charsToString(stringToChars(""));
      messages[3] = charsToString(stringToChars(""));
      messages[4] = charsToString(stringToChars(""));
      messages[5] = charsToString(stringToChars(""));
      messages[6] = charsToString(stringToChars(""));
      messages[7] = charsToString(stringToChars(""));
      messages[8] = charsToString(stringToChars(""));
      messages[9] = charsToString(stringToChars(""));
      interceptorId = FastInterceptorClassRegistry.Id.Akka220RemoteActorIncomingCorrelationInterceptor.ordinal();
      logger = Logger.getLogger(charsToString(stringToChars("")));
   }

   public Akka220RemoteActorCorrelationInterceptor() {
   }

   public boolean shouldPassParamsToOnMethodBegin() {
      return true;
   }

   /**
    * Returns null, so no state reaches onMethodEndTracked; all the work happens after the method
    * returns.
    */
   public Object onMethodBeginTracked(Object thisObj, String agentCookie, String UUID, Object[] args, int bciEngineEntryId) {
      return null;
   }

   public boolean shouldCallOnMethodEnd() {
      return true;
   }

   public void onMethodEndTracked(Object invocationState, Object thisObj, String agentCookie, String UUID, Object[] args, Throwable throwable, Object returnValue, int bciEngineEntryId) {
      ClassLoader cl = thisObj.getClass().getClassLoader();
      // Proceeds only when resolveState for this loader is 2 and the marker is active; args[0] is
      // taken as the envelope, so the intercepted method needs at least one argument.
      int resolveState = ExitCallNameCache.resolveState(cl);
      if(resolveState == 2 && AkkaMarkerInterceptor.isMarkerActive()) {
         logger.debug(messages[9]);
         this.popCorrelationId(thisObj, args[0]);
      }

   }

   /**
    * Reads the id through the no-arg method named by messages[1]; an id that doesn't match is only
    * logged. A reflection failure is logged unless suppressed and returns false.
    */
   protected boolean popCorrelationId(Object thisObj, Object envelope) {
      boolean popped = false;

      try {
         String correlationId = (String)ReflectionUtil.invokeMethod(envelope, messages[1]);
         boolean matched;
         if(!this.matchesCorrelationHeader(correlationId)) {
            matched = false;
         } else {
            matched = true;
         }

         if(matched) {
            Object _stack = ReflectionUtil.getFieldValue(thisObj, messages[3]);
            List _deque = (List)ReflectionUtil.getFieldValue(_stack, messages[6]);
            // Treats the list's end as the stack top; on an empty list remove(-1) throws
            // IndexOutOfBoundsException, which the catch below does not handle.
            _deque.remove(_deque.size() - 1);
            if(logger.isDebugEnabled()) {
               logger.debug(messages[5] + correlationId);
            }

            if(correlationId != null) {
               ExitCallNameCache.stashString(correlationId);
            }

            // With AgentFlags.enabled false, returns here and skips the closing debug line.
            if(!AgentFlags.enabled) {
               return popped;
            }
         }

         if(logger.isDebugEnabled()) {
            logger.debug(messages[4] + correlationId);
         }
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.error(messages[2] + ex);
            logger.debug(messages[0], ex);
         }

         return false;
      }

      return popped;
   }

   private boolean matchesCorrelationHeader(String uuid) {
      boolean matches = false;
      // A null id never matches; either substring anywhere in the id is enough.
      if(uuid != null && (uuid.contains(messages[7]) || uuid.contains(messages[8]))) {
         matches = true;
      }

      return matches;
   }

   public int getInterceptorId() {
      return interceptorId;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   private static char[] stringToChars(String string) {
      char[] chars = string.toCharArray();
      // Only a one-char input gets this extra XOR with 51; inputs of any other length pass through
      // unchanged.
      if(chars.length == 1) {
         char first = chars[0];
         chars[0] = (char)(first ^ 51);
      }

      return chars;
   }

   // Removes the rotating XOR mask from an encoded string constant
   private static String charsToString(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         char ch = chars[index];
         // The key repeats every five chars (99, 104, 76, 31, 51), so index 7 gives 7 % 5 = 2 and
         // key 76; the array is changed in place.
         switch(index % 5) {
         case 0:
            ch = (char)(ch ^ 99);
            break;
         case 1:
            ch = (char)(ch ^ 104);
            break;
         case 2:
            ch = (char)(ch ^ 76);
            break;
         case 3:
            ch = (char)(ch ^ 31);
            break;
         default:
            ch = (char)(ch ^ 51);
         }

         chars[index] = ch;
      }

      return (new String(chars)).intern();
   }
}
