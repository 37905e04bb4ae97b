/*
 * Wraps one target object so callers can invoke its methods by name when its class is known only
 * at run time. The lookup is exact when parameter types are given, and by argument compatibility
 * when they are not.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.lang.reflect.Method;

/**
 * Calls the public methods of an object of a class the agent does not link against: by name and parameter types, or,
 * without types, the public method of that name whose parameters take the arguments.
 */
class ReflectiveInvoker {

    private final Object target;

    ReflectiveInvoker(Object target) {
        this.target = target;
    }

    static Object getTarget(ReflectiveInvoker invoker) {
        return invoker.target;
    }

    Object invokeMethod(String name, Class[] parameterTypes, Object... args) throws Exception {
        // A non-null type array asks getMethod for that exact public signature, while null falls
        // back to find. Failures in lookup or in the invoked method propagate to the caller as
        // exceptions.
        Method method = parameterTypes != null ? target.getClass().getMethod(name, parameterTypes) : find(name, args);
        return method.invoke(target, args);
    }

    private Method find(String name, Object[] args) throws NoSuchMethodException {
        // getMethods includes inherited public methods. The first method whose name matches and
        // whose parameters ClassMethodLookup accepts wins, so among overloads the order returned
        // by getMethods decides.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && ClassMethodLookup.accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + '.' + name);
    }
}
