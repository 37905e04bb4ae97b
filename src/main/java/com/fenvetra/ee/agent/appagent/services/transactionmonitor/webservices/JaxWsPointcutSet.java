/*
 * Picks the service method out of the call's arguments and pairs it with the invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The JAX-WS RI entry's names: read from the invoker and the java.lang.reflect.Method of the service call among its arguments. */
public class JaxWsPointcutSet implements InstrumentationRule {

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        Object method = null;
        // Takes the first argument that is a Method and stops there; null or empty params leave
        // method null, and ReflectedMethodInfo receives that null.
        for (int i = 0; params != null && i < params.length && method == null; i++) {
            if (params[i] instanceof java.lang.reflect.Method) {
                method = params[i];
            }
        }
        return new ReflectedMethodInfo(invokedObject, method);
    }
}
