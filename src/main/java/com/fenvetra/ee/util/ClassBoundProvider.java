package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/** Resolves names from objects of one class, known only at run time, by reflection. */
public abstract class ClassBoundProvider<T> {
    private final Class<T> boundClass;

    protected ClassBoundProvider(Class<T> boundClass) {
        this.boundClass = boundClass;
    }

    /** Whether the object is of the bound class. */
    public boolean isInstance(Object obj) {
        return boundClass.isInstance(obj);
    }

    /** Calls the object's no-argument method of that name. */
    public Object invokeMethod(Object target, String methodName) throws ReflectionException2 {
        return ReflectionUtil.invokeMethod(target, methodName);
    }

    /** The name the object stands for. */
    public abstract Object resolveName(Object obj);
}
