/*
 * Processes exit calls of the custom type for the transaction monitor through the single shared
 * instance built in the static initializer. reportExit first derives a resolved name from the exit
 * point's configured identifier gatherers, stores it on the exit point, then hands the call to the
 * inherited processExitCall together with that name. The overridden hooks build identifying
 * properties, a start-time default property and a display name from the same gatherers and
 * definition. AgentFlags.SINGLE_PASS limits both gatherer loops to the first configured gatherer.
 * The value-array, cache-key and runtime-value hooks only log at trace level and return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CustomExitDisplayNameBuilder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomExitCall extends AbstractExitCallProcessor {
   private static final Logger log;
   public static final String NAME_KEY;
   public static final String KEY;
   private static final String FALLBACK_VALUE;
   /**
    * Shared singleton, assigned last in the static initializer so that the logger and constants it
    * uses already exist.
    */
   private static ExitCallBackendInfo instance;
   /**
    * Message and key constants filled in the static initializer: index 0 is the default-property
    * key, 1 the trace message, 2 to 4 the debug message pieces, and 5 the warning text.
    */
   private static final String[] STRINGS;

   /**
    * Private so that getInstance is the only way to obtain a processor.
    */
   private CustomExitCall() {
   }

   public static ExitCallBackendInfo getInstance() {
      return instance;
   }

   /**
    * This hook and the two below return null after an optional trace log, so callers get no value
    * array, cache key or runtime value from this processor.
    */
   @Override
   public String[] newValueArray() {
      if(log.isTraceEnabled()) {
         log.trace(STRINGS[1]);
      }

      return null;
   }

   @Override
   public String getOldFashionedCacheKey(TransactionRecord exitPoint, Object invokedInstance) {
      if(log.isTraceEnabled()) {
         log.trace(STRINGS[1]);
      }

      return null;
   }

   @Override
   public String getRuntimeValue(ExitCallProperty property, TransactionRecord exitPoint, Object invokedInstance) {
      if(log.isTraceEnabled()) {
         log.trace(STRINGS[1]);
      }

      return null;
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.CUSTOM;
   }

   /**
    * Any exception from name resolution, the CustomExitPoint cast or the inherited processing is
    * logged as a warning and swallowed. The instrumented call is therefore never disturbed, but a
    * failure before processExitCall means that exit is not processed.
    */
   @Override
   public void reportExit(Object invokedInstance, String invokedClass, String invokedMethod, Object[] methodArguments, Throwable methodException, Object returnValue, ExitCallFrame exitCallFrame, TransactionRecord exitPoint) {
      try {
         String resolvedName = this.resolveProperties(invokedInstance, invokedClass, invokedMethod, methodArguments, methodException, returnValue, exitPoint);
         ((CustomExitPoint)exitPoint).setResolvedName(resolvedName);
         super.processExitCall(invokedInstance, invokedClass, invokedMethod, methodArguments, methodException, returnValue, exitPoint, resolvedName);
      } catch (Exception e) {
         log.warn(STRINGS[5], e);
      }

   }

   /**
    * Produces the name in this order: the identifier from the only gatherer, otherwise the
    * non-empty gatherer values concatenated, otherwise the definition name. Extraction exceptions
    * are not caught here and reach reportExit.
    */
   protected String resolveProperties(Object invokedInstance, String invokedClass, String invokedMethod, Object[] methodArguments, Throwable methodException, Object returnValue, TransactionRecord coExitPoint) throws Exception {
      boolean singlePass = AgentFlags.SINGLE_PASS;
      CustomExitPoint exitPoint = (CustomExitPoint)coExitPoint;
      MethodInvocationDataGathererConfig[] gatherers = exitPoint.getDefinition().getExitPointIdentifiers();
      if(gatherers != null && gatherers.length > 0) {
         if(gatherers.length == 1) {
            String identifier = TransactionDataExtractor.extractString(invokedInstance, invokedClass, invokedMethod, methodArguments, returnValue, gatherers[0]);
            if(StringUtils.isNotEmpty(identifier)) {
               return identifier;
            }

            // With SINGLE_PASS set and an empty identifier, control falls into the loop below,
            // which extracts from gatherers[0] a second time before falling back to the definition
            // name.
            if(!singlePass) {
               return exitPoint.getDefinition().getName();
            }
         }

         StringBuilder namePieces = new StringBuilder();
         MethodInvocationDataGathererConfig[] configs = gatherers;
         int count = configs.length;
         int index = 0;

         // Pieces are joined with no separator and empty values are skipped. For example, the
         // values "a", "" and "c" give "ac". With SINGLE_PASS only the first gatherer is read.
         while(index < count) {
            MethodInvocationDataGathererConfig gatherer = configs[index];
            String identifier = TransactionDataExtractor.extractString(invokedInstance, invokedClass, invokedMethod, methodArguments, returnValue, gatherer);
            if(StringUtils.isNotEmpty(identifier)) {
               namePieces.append(identifier);
            }

            ++index;
            if(singlePass) {
               break;
            }
         }

         if(namePieces.length() > 0) {
            return namePieces.toString();
         }
      }

      // Reached for a null or empty gatherer array or when every piece was empty; the result may
      // itself be null if the definition has no name.
      return exitPoint.getDefinition().getName();
   }

   @Override
   protected Map<String, String> getDefaultProperties(Object invokedInstance, String invokedClass, String invokedMethod, Object[] methodArguments, Throwable methodException, Object returnValue, TransactionRecord coExitPoint) throws Exception {
      HashMap defaultProps = new HashMap();
      // initStartTime is called on every pass through this hook, and its result is stored under
      // the first constant key.
      defaultProps.put(STRINGS[0], ((CustomExitPoint)coExitPoint).initStartTime());
      return defaultProps;
   }

   @Override
   protected Map<String, String> generateIdentifyingProperties(Object invokedInstance, String invokedClass, String invokedMethod, Object[] methodArguments, Throwable methodException, Object returnValue, TransactionRecord coExitPoint) throws Exception {
      boolean singlePass = AgentFlags.SINGLE_PASS;
      CustomExitPoint exitPoint = (CustomExitPoint)coExitPoint;
      LinkedHashMap identifiers = new LinkedHashMap();
      if(exitPoint.getDefinition().getExitPointIdentifiers() != null) {
         MethodInvocationDataGathererConfig[] configs = exitPoint.getDefinition().getExitPointIdentifiers();
         int count = configs.length;
         int index = 0;

         // The loop runs again only when SINGLE_PASS is off, so with the flag on only configs[0]
         // is examined. An empty array exits at once through the index check.
         do {
            if(index >= count) {
               break;
            }

            MethodInvocationDataGathererConfig currentIdentifier = configs[index];
            Exception ex = null;
            String value = null;

            try {
               value = TransactionDataExtractor.extractString(invokedInstance, invokedClass, invokedMethod, methodArguments, returnValue, currentIdentifier);
            } catch (Exception extractError) {
               ex = extractError;
            }

            // A null value, including one caused by a thrown extraction, is replaced by the
            // fallback constant so every configured identifier still gets an entry. The exception
            // is only visible in debug output.
            if(value == null) {
               if(log.isDebugEnabled()) {
                  StringBuilder debugSB = new StringBuilder(STRINGS[4]);
                  debugSB.append(STRINGS[2]);
                  debugSB.append(STRINGS[3]);
                  debugSB.append(currentIdentifier);
                  log.debug(debugSB.toString(), ex);
               }

               value = FALLBACK_VALUE;
            }

            // Values are capped at 50 characters. The LinkedHashMap keeps configuration order, and
            // a later identifier with the same name overwrites an earlier one.
            String label = StringUtils.truncate(value, 50);
            if(label != null) {
               identifiers.put(currentIdentifier.getName(), label);
            }

            ++index;
         } while(!singlePass);
      }

      // The definition name is added as an identifier when the definition asks for it or when
      // nothing else was gathered, but only if the name is non-null. Special characters become '_'
      // and the exit point is marked resolved.
      if((exitPoint.getDefinition().isUseCustomExitNameAsIdentifier() || identifiers.isEmpty()) && exitPoint.getDefinition().getName() != null) {
         identifiers.put(NAME_KEY, StringUtils.replaceSpecialChars(exitPoint.getDefinition().getName(), '_'));
         exitPoint.setResolved(true);
      }

      return identifiers;
   }

   @Override
   protected String generateDisplayName(Object invokedInstance, String invokedClass, String invokedMethod, Object[] methodArguments, Throwable methodException, Object returnValue, TransactionRecord coExitPoint, Map<String, String> resolvedProperties, Map<String, String> startingProperties) {
      return CustomExitDisplayNameBuilder.build(resolvedProperties, (CustomExitPoint)coExitPoint);
   }

   // First step of decoding an obfuscated string literal; single characters are pre-masked.
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      if(chars.length == 1) {
         // A one-character string is masked twice: first with 0x7f here, then with key 2 in
         // decode, since its only index is 0.
         chars[0] ^= 0x7f;
      }
      return chars;
   }

   // Second step: XORs each character with a five-value repeating key.
   private static String decode(char[] chars) {
      int length = chars.length;
      for(int index = 0; index < length; index++) {
         int key;
         // The key cycles with the index. For example, index 7 gives 7 % 5 = 2 and key 106, and
         // index 9 gives the default key 127.
         switch(index % 5) {
         case 0:
            key = 2;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 106;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 127;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      // Interning makes equal decoded constants share one String instance.
      return new String(chars).intern();
   }

   static {
      // Constants are decoded before the logger and the instance are created.
      String[] strings = new String[6];
      FALLBACK_VALUE = decode(toChars(""));
      KEY = decode(toChars(""));
      NAME_KEY = decode(toChars(""));
      strings[0] = decode(toChars(""));
      strings[1] = decode(toChars(""));
      strings[2] = decode(toChars(""));
      strings[3] = decode(toChars(""));
      strings[4] = decode(toChars(""));
      strings[5] = decode(toChars(""));
      STRINGS = strings;
      log = Logger.getLogger(decode(toChars("")));
      instance = new CustomExitCall();
   }
}
