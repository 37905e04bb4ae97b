/*
 * Wraps the call's first argument, or the invoked object when there is none, as the call's name
 * source.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The XFire service entry's names: read through the message context the service is invoked with. */
public class XFireInterceptorDelegate implements InstrumentationRule {

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        // A null or empty argument array falls back to the invoked object.
        return new ReflectiveNameAccessor(params != null && params.length > 0 ? params[0] : invokedObject);
    }
}
