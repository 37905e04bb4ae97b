/*
 * Wraps the invoked object, ignoring the call's arguments, in a field reader that serves as the
 * call's name source.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The WebLogic JAX-RPC entry's names: read from the invoked object's fields. */
public class WlsJaxRpcRule implements InstrumentationRule {

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        return new ReflectiveFieldReader(invokedObject);
    }
}
