/*
 * Wraps the call's first argument, or the invoked object when there is none, as the call's name
 * source.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The Axis service entry's names: read from the message context the handler is invoked with. */
public class ServiceInterceptorRule implements InstrumentationRule {

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        // A null or empty argument array falls back to the invoked object, so it never throws
        // here.
        return new WebServiceReflectionAccessor(params != null && params.length > 0 ? params[0] : invokedObject);
    }
}
