/*
 * Small reflection helpers that name an object's class, find its class loader and create
 * instances.
 */
package com.fenvetra.ee.util.reflect;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/** Class names and class loaders of objects. */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** The class name without its package (nested classes keep their outer class, e.g. Outer$Inner). */
    public static String getShortClassName(Class<?> cls) {
        // Cuts after the last dot: "java.util.Map$Entry" gives "Map$Entry". A name with no dot is
        // kept whole, because lastIndexOf returns -1.
        String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The name of the object's class, or the given name when there is no object. */
    public static String resolveClassName(Object obj, String defaultName) {
        return obj == null ? defaultName : obj.getClass().getName();
    }

    /** The class loader of a class, or of the object's class. */
    public static ClassLoader getClassLoader(Object obj) {
        // Null gives null; a class loaded by the bootstrap loader also gives null, as
        // Class.getClassLoader does.
        if (obj == null) {
            return null;
        }
        // A Class argument means the loader of that class, not the loader of java.lang.Class
        // itself.
        return obj instanceof Class ? ((Class<?>) obj).getClassLoader() : obj.getClass().getClassLoader();
    }

    public static boolean isArrayClass(Class<?> cls) {
        return cls.isArray();
    }

    /** The kernel object handed on as the context of the objects it creates. */
    public static Object wrapInstance(Object kernel) {
        return kernel;
    }

    /** A new instance of the type, created with its no-argument constructor for the given context. */
    public static Object instantiateAs(Object context, Class<?> type) {
        return ReflectionUtil.newInstance(type);
    }
}
