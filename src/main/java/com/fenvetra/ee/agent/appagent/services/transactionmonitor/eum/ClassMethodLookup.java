/*
 * Loads the named class through the given loader and initializes it. It then builds an instance
 * with the public constructor of the exact parameter types given or, when the types are null, with
 * the first public constructor that accepts the arguments. The new object comes back wrapped in a
 * ReflectiveInvoker.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.lang.reflect.Constructor;

/**
 * Makes objects of a class of the application's class loader: by the constructor of the given parameter types, or,
 * without types, by the public constructor whose parameters take the arguments; the object comes back wrapped for
 * reflective calls.
 */
class ClassMethodLookup {

    private final String className;
    private final ClassLoader loader;

    ClassMethodLookup(String className, ClassLoader loader) {
        this.className = className;
        this.loader = loader;
    }

    ReflectiveInvoker lookupMethod(Class[] parameterTypes, Object... args) throws Exception {
        Class<?> type = Class.forName(className, true, loader);
        Constructor<?> constructor = null;
        if (parameterTypes != null) {
            // getConstructor sees only public constructors and throws NoSuchMethodException when
            // none has exactly these types.
            constructor = type.getConstructor(parameterTypes);
        } else {
            // getConstructors returns constructors in no set order, so when several accept the
            // arguments, which one is used is not fixed.
            for (Constructor<?> candidate : type.getConstructors()) {
                if (accepts(candidate.getParameterTypes(), args)) {
                    constructor = candidate;
                    break;
                }
            }
            if (constructor == null) {
                throw new NoSuchMethodException(className + ".<init>");
            }
        }
        return new ReflectiveInvoker(constructor.newInstance(args));
    }

    /** Whether parameters of these types take these arguments (a null takes any object type). */
    static boolean accepts(Class<?>[] types, Object[] args) {
        int count = args == null ? 0 : args.length;
        if (types.length != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            // A null argument fits any reference parameter but no primitive one. Primitives are
            // compared through their wrapper, so an Integer argument fits an int parameter.
            if (args[i] == null ? types[i].isPrimitive() : !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        // Only float and double remain here, since void cannot be a parameter type.
        return type == float.class ? Float.class : Double.class;
    }
}
