/*
 * Pairs the first call argument with the invoked dispatcher in a resolver that serves as the
 * call's name source.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The Spring-WS dispatch entry's names: the endpoint that the dispatcher (the invoked object) maps the message context (the first argument) to. */
public class SpringWsRule implements InstrumentationRule {

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        // With no arguments the context passed is null, while the dispatcher is always passed.
        return new ReflectiveEndpointResolver(params != null && params.length > 0 ? params[0] : null, invokedObject);
    }
}
