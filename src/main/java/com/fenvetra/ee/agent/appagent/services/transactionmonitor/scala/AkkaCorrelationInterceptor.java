/*
 * Links an incoming message to a caller's exit-call name when the current thread has no caller
 * transaction context. onMethodBeginTracked hands the second intercepted argument to
 * correlateIncoming. correlateIncoming reads fields reflectively along a chain: message, then
 * envelope, then the envelope's entry list, then the last entry, its payload, and finally a
 * string. A matching string is stashed in ExitCallNameCache. All field names, the matched class
 * name and the log texts are static strings built once in the static initializer.
 * AgentFlags.jumpFlag changes which debug lines run and whether control falls through to the next
 * branch.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class AkkaCorrelationInterceptor extends AbstractBciInterceptor {
   /**
    * Display name built in the static initializer and returned by getName.
    */
   private static final String name;
   private static final String description;
   private static final int interceptorId;
   private static Logger log;
   private static final String targetClassName;
   private static final String typeFieldName;
   private static final String payloadFieldName;
   private static final String messageFieldName;
   private static final String envelopeFieldName;
   private static final String fallbackFieldName;
   /**
    * Candidate field names for the entry list, filled in the static initializer with
    * envelopeFieldName first and fallbackFieldName second.
    */
   private static final List<String> listFieldNames;
   /**
    * Fifteen log texts, indexed 0 to 14. Index 10 is also the type name that entries must match.
    */
   private static final String[] strings;

   /**
    * Needs at least two arguments and treats the second as the incoming message; with fewer,
    * nothing happens. It always returns null as begin state.
    */
   public Object onMethodBeginTracked(Object invokedObj, String _class_name, String _method_name, Object[] paramValues, int callerTrxContextId) {
      if(paramValues != null && paramValues.length > 1) {
         log.debug(strings[14]);
         this.correlateIncoming(paramValues[1]);
      }

      return null;
   }

   /**
    * Left empty because shouldCallOnMethodEnd returns false.
    */
   public void onMethodEndTracked(Object beginState, Object invokedObj, String _class_name, String _method_name, Object[] paramValues, Throwable throwable, Object returnVal, int callerTrxContextId) {
   }

   /**
    * Returns the envelope field's value only when its runtime class name equals targetClassName,
    * and null otherwise. The extra branches only decide which debug lines are written.
    */
   private Object findEnvelope(Object message) throws ReflectionException2 {
      Object envelope = null;
      Object msg_envelope = ReflectionUtil.getFieldValue(message, envelopeFieldName);
      if(msg_envelope != null) {
         if(msg_envelope.getClass().getName().equals(targetClassName)) {
            return msg_envelope;
         }

         if(!log.isDebugEnabled()) {
            return envelope;
         }

         log.debug(strings[13] + msg_envelope.getClass().getName());
         // When jumpFlag is set, a rejected envelope also falls through to the log line below.
         if(!AgentFlags.jumpFlag) {
            return envelope;
         }
      }

      log.debug(strings[12]);
      return envelope;
   }

   /**
    * Runs the lookup only when getCallerTraceEntry returns null; an existing context is just
    * logged at the end. With jumpFlag clear, every successful path returns before that final log.
    */
   private void correlateIncoming(Object message) {
      boolean jumpFlag = AgentFlags.jumpFlag;
      boolean isDebugLogging = log.isDebugEnabled();
      TransactionContext4 trxContext = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
      if(trxContext == null) {
         if(isDebugLogging) {
            log.debug(strings[4] + message);
         }

         try {
            Object envelope = this.findEnvelope(message);
            if(envelope != null) {
               // The cast assumes the first field value found is a List. Any other type throws
               // ClassCastException, which the generic catch handles.
               List entries = (List)ReflectionUtil.getFirstFieldValue(envelope, listFieldNames.toArray(new String[0]));
               if(entries != null && entries.size() > 0) {
                  // Only the newest entry, the last in the list, is inspected; older entries are
                  // ignored.
                  Object msg = entries.get(entries.size() - 1);
                  String name = (String)ReflectionUtil.getFieldValue(msg, typeFieldName);
                  typeCheck: {
                     // The entry's type string must equal strings[10]. Because the call is made on
                     // the constant, a null type name simply fails the match instead of throwing.
                     if(strings[10].equals(name)) {
                        Object customMessage = ReflectionUtil.getFieldValue(msg, payloadFieldName);
                        payloadCheck: {
                           if(customMessage != null) {
                              String callerExitName = (String)ReflectionUtil.getFieldValue(customMessage, messageFieldName);
                              if(callerExitName != null) {
                                 if(isDebugLogging) {
                                    log.debug(strings[9] + callerExitName);
                                 }

                                 // This is the only place a result is produced: the caller's
                                 // exit-call name is handed to ExitCallNameCache.
                                 ExitCallNameCache.stashString(callerExitName);
                                 if(jumpFlag) {
                                    log.debug(strings[7]);
                                 }
                              } else {
                                 log.debug(strings[7]);
                              }

                              // With jumpFlag clear, a non-null payload leaves the block here and
                              // skips the debug line below. That line is reached only for a null
                              // payload, or when jumpFlag is set.
                              if(!jumpFlag) {
                                 break payloadCheck;
                              }
                           }

                           if(isDebugLogging) {
                              log.debug(strings[3]);
                           }
                        }

                        // With jumpFlag clear, a matched type skips the mismatch debug line below.
                        // When jumpFlag is set, execution continues into it.
                        if(!jumpFlag) {
                           break typeCheck;
                        }
                     }

                     if(isDebugLogging) {
                        log.debug(strings[6]);
                     }
                  }

                  if(jumpFlag) {
                     log.debug(strings[11]);
                  }
               } else {
                  log.debug(strings[11]);
               }

               // With jumpFlag clear, any path that found an envelope ends here. Reaching the log
               // line below therefore means either a null envelope or jumpFlag set.
               if(!jumpFlag) {
                  return;
               }
            }

            log.debug(strings[1]);
            return;
         } catch (ReflectionException2 reflectionException) {
            // Suppressed reflection failures return without logging anything.
            if(!reflectionException.isSuppressed()) {
               log.info(strings[2]);
               log.debug(strings[0], reflectionException);
            }

            return;
         } catch (Exception exception) {
            log.info(strings[5]);
            log.debug(strings[0], exception);
            // Unlike the reflection case, a generic failure with jumpFlag set falls through and
            // logs the still-null context.
            if(!jumpFlag) {
               return;
            }
         }
      }

      if(isDebugLogging) {
         log.debug(strings[8] + trxContext);
      }

   }

   public boolean shouldPassParamsToOnMethodBegin() {
      return true;
   }

   public boolean shouldCallOnMethodEnd() {
      return false;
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

   /**
    * A one-character input has its single char XORed with 45 before decode applies its
    * per-position key. Longer or empty inputs pass through unchanged.
    */
   private static char[] stringToChars(String s) {
      char[] chars = s.toCharArray();
      if(chars.length == 1) {
         char c = chars[0];
         chars[0] = (char)(c ^ 45);
      }

      return chars;
   }

   // XOR-decodes an obfuscated string constant with a repeating five-value key
   private static String decode(char[] chars) {
      char[] buffer = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         // The key repeats every five positions. For example, index 7 gives 7 % 5 = 2 and so uses
         // 84.
         switch(index % 5) {
         case 0:
            key = 95;
            break;
         case 1:
            key = 77;
            break;
         case 2:
            key = 84;
            break;
         case 3:
            key = 75;
            break;
         default:
            key = 45;
         }

         buffer[index] = (char)(current ^ key);
      }

      // The array is changed in place and then interned, so equal constants share one String
      // instance.
      return (new String(buffer)).intern();
   }

   public AkkaCorrelationInterceptor() {
   }

   static {
      // Each entry is decoded into this local array first, and the array is published to strings
      // only once it is full.
      String[] decoded = new String[15];
      fallbackFieldName = decode(stringToChars(""));
      typeFieldName = decode(stringToChars(""));
      name = decode(stringToChars(""));
      messageFieldName = decode(stringToChars(""));
      envelopeFieldName = decode(stringToChars(""));
      payloadFieldName = decode(stringToChars(""));
      description = decode(stringToChars(""));
      targetClassName = decode(stringToChars(""));
      decoded[0] = decode(stringToChars(""));
      decoded[1] = decode(stringToChars(""));
      decoded[2] = decode(stringToChars(""));
      decoded[3] = decode(stringToChars(""));
      decoded[4] = decode(stringToChars(""));
      decoded[5] = decode(stringToChars(""));
      decoded[6] = decode(stringToChars(""));
      decoded[7] = decode(stringToChars(""));
      decoded[8] = decode(stringToChars(""));
      decoded[9] = decode(stringToChars(""));
      decoded[10] = decode(stringToChars(""));
      decoded[11] = decode(stringToChars(""));
      decoded[12] = decode(stringToChars(""));
      decoded[13] = decode(stringToChars(""));
      decoded[14] = decode(stringToChars(""));
      strings = decoded;
      // The id is the ordinal of this interceptor's constant in the registry's Id enum, so
      // changing that enum's order changes the value.
      interceptorId = FastInterceptorClassRegistry.Id.Akka210RemoteActorIncomingCorrelationInterceptor.ordinal();
      log = Logger.getLogger(decode(stringToChars("")));
      // field names tried in order when looking up the envelope's entry list
      listFieldNames = new ArrayList<>();
      listFieldNames.add(envelopeFieldName);
      listFieldNames.add(fallbackFieldName);
   }
}
