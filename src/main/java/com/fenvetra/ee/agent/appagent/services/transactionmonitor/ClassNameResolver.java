/*
 * Loads a class by trying candidate names in the class loader of a given object and caches the
 * first hit weakly. It also uses reflection to read a name, either from an event object's nested
 * header or from a method on an invoked target. resolveInvocationName ties these together: it
 * resolves the class for the target, asks targets that are instances of that class for their name,
 * and otherwise falls back to the target's simple class name plus a suffix. Field, method and
 * message names all come from the static strings and classNames arrays.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;

/**
 * Loads a class from a list of candidate names and reads names from objects via reflection.
 */
public class ClassNameResolver {

    /**
     * Single Object parameter type for the last call in getNameFromObject, passed together with
     * CorrelationHeader.LOOKUP_ARGS.
     */
    private static final Class[] objectParamTypes = new Class[]{Object.class};

    /**
     * The cache holds its class weakly, so it does not keep the class alive. Once the class is
     * collected, get() returns null and resolveClass searches again unless lookupExhausted is set.
     */
    private static volatile WeakReference<Class> cachedClass = new WeakReference(null);
    /**
     * Set just before the first lookup-failure error is logged, so later failures skip that error.
     */
    private static volatile boolean errorReported = false;
    private static final String[] classNames;
    /**
     * True after a search finds no class. While it stays true, resolveClass returns null without
     * searching.
     */
    private static boolean lookupExhausted;
    private static final String[] strings;

    static {
        strings = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars(""))};

        classNames = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
    }

    /**
     * Tries each name in classNames in order with the class loader of instance, without
     * initializing the class, and stops at the first name that loads. instance must be non-null
     * whenever the cache is empty and the lookup is not yet exhausted.
     */
    public static Class resolveClass(Object instance, Logger logger) {
        Class clazz = cachedClass.get();
        if (null == clazz && !lookupExhausted) {
            ClassLoader loader = instance.getClass().getClassLoader();
            for (String name : classNames) {
                try {

                    clazz = ReflectionUtil.loadClass(name, false, loader);
                    // The cache is replaced as soon as a name loads, before the debug message.
                    cachedClass = new WeakReference(clazz);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[0] + name);
                    }
                    break;
                } catch(ClassNotFoundException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.toString() + strings[2], e);
                    }
                    // A missing class normally moves the loop on to the next candidate name. When
                    // AgentFlags.lookupFlag is set, the loop stops at the first failure instead.
                    if (AgentFlags.lookupFlag) {
                        break;
                    }
                }
            }
            // If both candidate names fail, clazz stays null, so this becomes true and later calls
            // return null at once.
            lookupExhausted = clazz == null;

            if (lookupExhausted && !errorReported) {
                errorReported = true;
                logger.error(strings[1]);
            }
        }

        return clazz;
    }


    /**
     * params must hold at least one element, or indexing throws ArrayIndexOutOfBoundsException.
     */
    public static String getNameFromArray(Object[] params) throws ReflectionException2 {
        Object logger = params[0];
        return getNameFromObject(logger);

    }

    /**
     * Follows the chain field strings[4], then no-argument method strings[5], then method
     * strings[3] called with one Object argument. It returns null as soon as any step yields null,
     * and reflection failures propagate as ReflectionException2.
     */
    public static String getNameFromObject(Object eventData) throws ReflectionException2 {
        if (null != eventData) {
            Object eventNode = ReflectionUtil.getFieldValue(eventData, strings[4]);
            if (null != eventNode) {
                Object eventHeader = ReflectionUtil.invokeMethod(eventNode, strings[5]);
                if (null != eventHeader) {
                    return (String) ReflectionUtil.invokeMethod(eventHeader, strings[3],
                            objectParamTypes, CorrelationHeader.LOOKUP_ARGS);
                }
            }
        }
        return null;
    }


    /**
     * Starts from the default name strings[6]. A reflection error is logged and the name set so
     * far is returned.
     */
    public static String resolveInvocationName(EjbInvocationContext ctx, Logger log) {
        Object target = ctx.getExecutionEnvironment().getInvokedObject();
        String name = strings[6];
        try {

            Class clazz = ClassNameResolver.resolveClass(target,log);
            // A null class, or a target that is not an instance of it, skips straight to the
            // simple-name fallback.
            if (null != clazz && clazz.isAssignableFrom(target.getClass())) {

                String result = (String) ReflectionUtil.invokeMethod(clazz, target, strings[8],
                        ReflectionConstants.NO_PARAM_TYPES,ReflectionConstants.NO_ARGS);
                if (null != result) {

                    // A non-null result replaces the default. It is returned at once unless
                    // AgentFlags.lookupFlag is set, in which case the fallback below overwrites
                    // it.
                    name = result;
                }
                if (!AgentFlags.lookupFlag) {
                    return name;
                }
            }
            // For a target of class com.example.OrderBean this gives OrderBean followed by
            // strings[7].
            name = target.getClass().getSimpleName() + strings[7];
        } catch (ReflectionException2 e) {
            log.error(strings[9], e);
        }

        return name;
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is changed, by XOR with 71.
        if (chars.length == 1) {
            chars[0] = ((char) (chars[0] ^ 71));
        }
        return chars;
    }

    // XOR with a repeating five-character key
    private static String decodeString(char[] chars) {
        int len$ = chars.length;
        // Each char is XORed in place with the key char at i % 5, and the result is interned.
        for (int i = 0; len$ > i; i++) chars[i] = ((char) (chars[i] ^ "\027\162\050\030\107".charAt(i % 5)));
        return new String(chars).intern();
    }
}
