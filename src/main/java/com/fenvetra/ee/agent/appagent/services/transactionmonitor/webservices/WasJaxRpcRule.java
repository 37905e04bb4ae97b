/*
 * Wraps the invoked object itself, ignoring the call's arguments, as the call's name source.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The WebSphere JAX-RPC entry's names: read through the invoked service object. */
public class WasJaxRpcRule implements InstrumentationRule {

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        return new ReflectiveNameAccessor(invokedObject);
    }
}
