/*
 * Before an intercepted Akka remote protocol method runs, takes the id stashed in
 * ExitCallNameCache and encodes it to bytes. It loads three classes through the intercepted
 * object's class loader and, by reflection on them, builds a payload, a reference id, a decoder
 * and finally a decorator. The decorator is passed to a method on the intercepted object.
 * getClassCache and loadClassCached keep per-thread, per-loader caches of weakly held Class
 * objects. Per-thread argument arrays are reused across calls and cleared after each use;
 * onMethodEndTracked does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class Akka220RemoteProtocolInterceptor extends AbstractBciInterceptor {

   private static final String[] messages = new String[17];
   private static final String name;
   private static final String description;
   private static final int interceptorId;
   private static Logger logger;
   private static final String payloadClassName;
   private static final String refIdClassName;
   private static final String decoratorClassName;
   /**
    * These arrays are reused for each reflective call instead of allocating new ones;
    * onMethodBeginTracked writes slot 0, or slot 1 of the refId pair, and nulls it again in
    * finally.
    */
   private static final ThreadLocal<Object[]> argValues;
   private static final ThreadLocal<Class<?>[]> argTypes;
   private static final ThreadLocal<Object[]> refIdArgValues;
   private static final ThreadLocal<Class<?>[]> refIdArgTypes;
   /**
    * Maps each class loader to a cache from class name to a weakly held Class, so a cache entry
    * never keeps a class alive by itself.
    */
   private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> classCaches;

   static {
      decoratorClassName = charsToString(stringToChars(""));
      payloadClassName = charsToString(stringToChars(""));
      name = charsToString(stringToChars(""));
      description = charsToString(stringToChars(""));
      refIdClassName = charsToString(stringToChars(""));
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
      messages[10] = charsToString(stringToChars(""));
      messages[11] = charsToString(stringToChars(""));
      messages[12] = charsToString(stringToChars(""));
      messages[13] = charsToString(stringToChars(""));
      messages[14] = charsToString(stringToChars(""));
      messages[15] = charsToString(stringToChars(""));
      messages[16] = charsToString(stringToChars(""));
      interceptorId = FastInterceptorClassRegistry.Id.Akka220RemoteProtocolTransactionDecorator.ordinal();
      logger = Logger.getLogger(charsToString(stringToChars("")));
      argValues = new ArgValuesThreadLocal();
      argTypes = new ArgTypesThreadLocal();
      refIdArgValues = new RefIdArgValuesThreadLocal();
      refIdArgTypes = new RefIdArgTypesThreadLocal();
      classCaches = new ClassCacheThreadLocal();
   }

   public Akka220RemoteProtocolInterceptor() {
   }

   public boolean shouldPassReturnValueToOnMethodEnd() {
      return true;
   }

   /**
    * Returns null on every path, so onMethodEndTracked receives no state.
    */
   public Object onMethodBeginTracked(Object thisObj, String className, String methodName, Object[] oWrapper, int bciEngineEntry) {
      logger.debug(messages[9]);
      String _refIDStr = ExitCallNameCache.popStashedName();
      // With no stashed id there is nothing to forward, so the method runs undecorated.
      if(_refIDStr == null) {
         logger.debug(messages[13]);
         return null;
      } else {
         Class[] _aSC = argTypes.get();
         Object[] _aOV = argValues.get();
         Class[] _aSCRefId = refIdArgTypes.get();
         Object[] _aOVRefId = refIdArgValues.get();
         byte[] bytes = null;

         try {
            // Uses the charset named by messages[5]; if the conversion fails, the error is logged
            // and the call ends with no decoration.
            bytes = _refIDStr.getBytes(messages[5]);
         } catch (Exception ex) {
            logger.error(messages[14]);
            return null;
         }

         Map _ClassCache = this.getClassCache(thisObj.getClass().getClassLoader());
         ClassLoader _cl = thisObj.getClass().getClassLoader();
         if(logger.isDebugEnabled()) {
            logger.debug(messages[4] + _cl);
         }

         Class payloadClass = this.loadClassCached(_ClassCache, payloadClassName, _cl);
         Class refIdClass = this.loadClassCached(_ClassCache, refIdClassName, _cl);
         Class decoratorClass = this.loadClassCached(_ClassCache, decoratorClassName, _cl);
         // If any of the three classes failed to load, loadClassCached has already logged it, and
         // nothing is decorated.
         if(payloadClass != null && refIdClass != null && decoratorClass != null) {
            // Builds the decorator from the stashed id via reflection and hands it to the intercepted object
            try {
               // Step one: the static method named messages[8] on payloadClass turns the id bytes
               // into a payload. A null result here stops the chain silently, and so does each
               // later null check.
               _aSC[0] = byte[].class;
               _aOV[0] = bytes;
               Object payload = ReflectionUtil.invokeMethod(payloadClass, payloadClass, messages[8], _aSC, _aOV);
               if(payload != null) {
                  // Step two: the no-arg static factory messages[16] yields a refId object. It
                  // receives the payload via messages[7] and is then asked for its result via
                  // messages[12].
                  Object refId = ReflectionUtil.invokeMethod(refIdClass, refIdClass, messages[16], ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
                  if(refId != null) {
                     _aSC[0] = payloadClass;
                     _aOV[0] = payload;
                     ReflectionUtil.invokeMethod(refId, messages[7], _aSC, _aOV);
                     Object decoder = ReflectionUtil.invokeMethod(refId, messages[12]);
                     if(decoder != null) {
                        // Step three: the same factory name on decoratorClass yields a builder.
                        // The decoder goes into slot 1 of the refId arrays, while slot 0 keeps
                        // whatever the thread-local supplied. messages[12] then gives the
                        // decorator, which is handed to thisObj through messages[10].
                        Object decoratorBuilder = ReflectionUtil.invokeMethod(decoratorClass, decoratorClass, messages[16], ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
                        if(decoratorBuilder != null) {
                           _aSCRefId[1] = decoder.getClass();
                           _aOVRefId[1] = decoder;
                           ReflectionUtil.invokeMethod(decoratorBuilder, messages[3], _aSCRefId, _aOVRefId);
                           Object decorator = ReflectionUtil.invokeMethod(decoratorBuilder, messages[12]);
                           _aSC[0] = decorator.getClass();
                           _aOV[0] = decorator;
                           ReflectionUtil.invokeMethod(thisObj, messages[10], _aSC, _aOV);
                           logger.debug(messages[11] + _refIDStr);
                        }
                     }
                  }
               }
            } catch (ReflectionException2 ex) {
               if(!ex.isSuppressed()) {
                  logger.error(messages[6] + ex);
                  logger.debug(messages[15], ex);
               }
            } catch (Exception ex) {
               logger.error(messages[6] + ex);
               logger.debug(messages[15], ex);
            } finally {
               // Clears only the slots written above, so the reused arrays hold no references into
               // application objects between calls.
               _aSC[0] = null;
               _aOV[0] = null;
               _aSCRefId[1] = null;
               _aOVRefId[1] = null;
            }

            return null;
         } else {
            return null;
         }
      }
   }

   public void onMethodEndTracked(Object invocationState, Object thisObj, String className, String methodName, Object[] args, Throwable throwable, Object returnValue, int bciEngineEntryId) {}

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
    * A missing or cleared reference triggers Class.forName with initialization, and the class is
    * stored under its own getName(). A load failure is logged and returns null, so callers must
    * check for null.
    */
   private Class<?> loadClassCached(Map<String, WeakReference<Class<?>>> ClassCache, String className, ClassLoader cl) {
      Class klass = null;
      WeakReference classWRef = (WeakReference)ClassCache.get(className);
      if(classWRef != null) {
         klass = (Class)classWRef.get();
      }

      if(klass == null) {
         try {
            klass = Class.forName(className, true, cl);
            ClassCache.put(klass.getName(), new WeakReference<>(klass));
         } catch (Exception ex) {
            logger.error(messages[0] + className + messages[2] + ex);
            logger.debug(messages[1], ex);
         }
      }

      return klass;
   }

   /**
    * Creates the inner WeakHashMap the first time a loader is seen; the outer map belongs to the
    * calling thread, so no locking is used.
    */
   private Map<String, WeakReference<Class<?>>> getClassCache(ClassLoader loader) {
      Map cache = classCaches.get();
      Map loaderCache = (Map)cache.get(loader);
      if(loaderCache == null) {
         loaderCache = new WeakHashMap<>();
         cache.put(loader, loaderCache);
      }

      return loaderCache;
   }

   private static char[] stringToChars(String string) {
      char[] chars = string.toCharArray();
      // Only a one-char input gets the extra XOR with 24, which is the same key charsToString
      // applies at positions 4, 9, 14 and so on.
      if(chars.length == 1) {
         char first = chars[0];
         chars[0] = (char)(first ^ 24);
      }

      return chars;
   }

   // Removes the rotating XOR mask from an encoded string constant
   private static String charsToString(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         char ch = chars[index];
         // The key repeats every five chars (40, 96, 114, 64, 24), so index 6 gives 6 % 5 = 1 and
         // key 96; the array is overwritten in place and the result is interned.
         switch(index % 5) {
         case 0:
            ch = (char)(ch ^ 40);
            break;
         case 1:
            ch = (char)(ch ^ 96);
            break;
         case 2:
            ch = (char)(ch ^ 114);
            break;
         case 3:
            ch = (char)(ch ^ 64);
            break;
         default:
            ch = (char)(ch ^ 24);
         }

         chars[index] = ch;
      }

      return (new String(chars)).intern();
   }
}
