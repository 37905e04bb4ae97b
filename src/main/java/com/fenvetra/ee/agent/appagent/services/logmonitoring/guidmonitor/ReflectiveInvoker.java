/*
 * Calls a static method of a class named by a ReflectiveCallSpec, loading the class through the
 * thread's context class loader and caching both the class and the Method for each spec index.
 * Each spec can name two methods, one taking an extra String argument and one not, resolved by
 * callStaticWithArg and callStatic respectively. tryCallWithArg and tryCall wrap these, log each
 * failure kind at its own level and return false instead of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handles reflective invocations with caching for performance.
 */
public class ReflectiveInvoker {

    private static final Logger LOGGER = Logger.getLogger(unscrambleString(scrambleChars("")));

    private static final String[] messages = new String[] {
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
    };

    // Caches for optimization
    private static WeakReference<Class<?>>[] classCache = new WeakReference[2];
    private static WeakReference<Method>[] primaryMethodCache = new WeakReference[2];
    /**
     * The argument-taking method and the plain method for the same index are cached separately so
     * neither overwrites the other.
     */
    private static WeakReference<Method>[] secondaryMethodCache = new WeakReference[2];

    public static boolean tryCallWithArg(ReflectiveCallSpec spec, String arg) {
        try {
            callStaticWithArg(spec, arg);
            return true;
        } catch (ClassNotFoundException e) {
            LOGGER.trace(messages[6] + spec.getClassName() +
                    messages[4] + Thread.currentThread().getContextClassLoader(), e);
        } catch (IllegalAccessException e) {
            LOGGER.warn(messages[7] + spec.getArgMethodName() +
                    messages[3] + Thread.currentThread().getContextClassLoader(), e);
        } catch (NoSuchMethodException e) {
            LOGGER.info(messages[1] + spec.getClassName() +
                            "" + spec.getArgMethodName() + messages[5] + Thread.currentThread().getContextClassLoader(), e);
        } catch (Throwable t) {
            LOGGER.trace(messages[2], t);
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Attempts to safely invoke a method reflectively.
     */
    public static boolean tryCall(ReflectiveCallSpec spec) {
        try {
            callStatic(spec);
            return true;
        } catch (ClassNotFoundException e) {
            LOGGER.trace(messages[6] + spec.getClassName() +
                           messages[4] + Thread.currentThread().getContextClassLoader(), e);
        } catch (IllegalAccessException e) {
            LOGGER.warn(messages[7] + spec.getArgMethodName() +
                    messages[3] + Thread.currentThread().getContextClassLoader(), e);
        } catch (NoSuchMethodException e) {
            LOGGER.info(messages[1] + spec.getClassName() +
                    "" + spec.getArgMethodName() + messages[5] + Thread.currentThread().getContextClassLoader(), e);
        } catch (Throwable t) {
            LOGGER.trace(messages[2], t);
            t.printStackTrace();
        }
        return false;
    }

    public static void callStatic(ReflectiveCallSpec spec)
            throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        Class<?> cls = loadClass(spec.getClassName(), spec.getIndex());
        Method method = findMethod(cls, spec.getMethodName(), spec.getParamTypes(), spec.getIndex(), false);
        // The null receiver requires a static method; an instance method makes invoke throw, which
        // tryCall reports through its Throwable branch.
        method.invoke(null, spec.getFirstArgument());
    }

    public static void callStaticWithArg(ReflectiveCallSpec spec, String arg)
            throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        Class<?> cls = loadClass(spec.getClassName(), spec.getIndex());
        Method method = findMethod(cls, spec.getArgMethodName(), spec.getArgMethodParamTypes(), spec.getIndex(), true);
        // Passes the spec's first argument and then arg, so the resolved method must take exactly
        // two parameters of compatible types.
        method.invoke(null, spec.getFirstArgument(), arg);
    }

    private static Class<?> loadClass(String className, int callIndex) throws ClassNotFoundException {
        // A cache hit is keyed only by index, so once a class is cached for an index, other class
        // names or context class loaders are not consulted until the reference is cleared.
        if (classCache[callIndex] != null) {
            Class<?> cached = classCache[callIndex].get();
            if (cached != null) {
                return cached;
            }
        }

        // A null result from ReflectionUtil is turned into ClassNotFoundException, so callers see
        // a single failure type.
        Class<?> cls = ReflectionUtil.loadClass(className, false,
                Thread.currentThread().getContextClassLoader());
        if (cls != null) {
            classCache[callIndex] = new WeakReference<>(cls);
            return cls;
        }
        throw new ClassNotFoundException(messages[0]);
    }

    private static Method findMethod(Class<?> cls, String methodName, Class<?>[] paramTypes,
                                     int callIndex, boolean isPrimary) throws NoSuchMethodException {
        // isPrimary picks the cache: true for callStaticWithArg, false for callStatic.
        WeakReference<Method>[] cache = isPrimary ? primaryMethodCache : secondaryMethodCache;

        if (cache[callIndex] != null) {
            Method cached = cache[callIndex].get();
            if (cached != null) {
                return cached;
            }
        }

        // getMethod sees only public methods, including inherited ones, and throws
        // NoSuchMethodException itself when none matches the name and parameter types.
        Method method = cls.getMethod(methodName, paramTypes);
        if (method != null) {
            cache[callIndex] = new WeakReference<>(method);
            return method;
        }
        throw new NoSuchMethodException(messages[9] + methodName +
                messages[8] + cls.getName());
    }

    private static char[] scrambleChars( String message) {
        char[] chars = message.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 32;
        }
        return chars;
    }

    private static String unscrambleString( char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= i % 5 == 0 ? 51 : (i % 5 == 1 ? 80 : (i % 5 == 2 ? 123 : (i % 5 == 3 ? 6 : 32)));
        }
        return new String(chars).intern();
    }
}
