/*
 * Describes a web-service exit call whose target is a URI pulled from the intercepted method's
 * environment. The constructor stores that URI as text once. getTransportUrl returns it, and
 * getServiceName returns the tail of it that follows the index found by lastIndexOf.
 * getOperationName names the call after the runtime class of the second parameter value,
 * preferring a name held in a shared cache. The logger, the cache and the fixed texts are all set
 * at class load, before any instance exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import org.apache.log4j.Logger;

import java.net.URI;

public class UriExitCall extends BaseCallContext {
   private static final Logger logger;
   private static final ExcludedNameFilter classNameResolver;
   /**
    * Stays null when no URI could be extracted, so getTransportUrl can return null and
    * getServiceName must handle that.
    */
   private String uri;
   private static final String[] strings = {decodeString(decodeToChars("")),
           decodeString(decodeToChars(""))};

   public UriExitCall(MethodExecutionEnvironment environment) {
      super(environment);
      URI extracted = UriParamInterceptor.extractUri(environment);
      // extractUri may yield null, in which case uri is simply left unset.
      if (extracted != null) {
         this.uri = extracted.toString();
      }

   }

   @Override
   public String getServiceName() {
      try {
         String value = this.getTransportUrl();
         // A null URL gives an empty service name rather than null.
         if (value == null) {
            return "";
         } else {
            // Keeps only the text after the index that lastIndexOf returns. An
            // IndexOutOfBoundsException from substring is caught below, logged at debug level, and
            // turned into an empty name.
            int index = value.lastIndexOf("");
            return value.substring(index + 1, value.length());
         }
      } catch (IndexOutOfBoundsException e) {
         if (logger.isDebugEnabled()) {
            logger.debug(strings[1], e);
         }

         return "";
      }
   }

   @Override
   public String getTransportUrl() {
      return this.uri;
   }

   /**
    * Looks up the class's fully qualified name in the shared cache; a null result means no mapped
    * name exists.
    */
   public String resolveClassName(Class<?> type) {
      return classNameResolver.get(type.getName());
   }

   @Override
   public String getOperationName() {
      // Needs at least two parameter values because index 1 is read. With a null array or fewer
      // than two values, the fixed default name in strings[0] is returned.
      if (this.environment.getParamValues() != null && this.environment.getParamValues().length >= 2) {
         Class paramClass = this.environment.getParamValues()[1].getClass();

         String resolvedName = resolveClassName(paramClass);
         if (resolvedName != null) {
            return resolvedName;
         } else {
            return paramClass.getSimpleName();
         }
      } else {
         return strings[0];
      }
   }

   @Override
   public String getDetailSuffix() {
      return null;
   }

   /**
    * Only single-character input is altered here, XORed with 105 before decodeString applies its
    * own key; longer input passes through untouched.
    */
   private static char[] decodeToChars(String encrypted) {
      char[] chars = encrypted.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 105);
      }

      return chars;
   }

   // Reverses the XOR obfuscation applied to string literals.
   private static String decodeString(char[] chars) {
      int len = chars.length;
      char[] work = chars;

      // Each character is XORed with one of five keys chosen by its index modulo 5. The array is
      // changed in place, and the resulting String is interned.
      for(int i = 0; len > i; ++i) {
         char c = work[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 37;
            break;
         case 1:
            key = 126;
            break;
         case 2:
            key = 12;
            break;
         case 3:
            key = 115;
            break;
         default:
            key = 105;
         }

         work[i] = (char)(c ^ key);
      }

      return (new String(work)).intern();
   }

   static {
      // Both statics are assigned here, so the logger and cache are ready before any constructor
      // or method runs.
      logger = Logger.getLogger(decodeString(decodeToChars("")));
      classNameResolver = BoundedStringCache.getInstance();
   }
}
