/*
 * Wraps the invoked object in a new endpoint-info holder and loads its endpoint data before
 * returning it, so every later name read uses that one snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The WebSphere JAX-WS entry's names: read once, when the rule is applied, from the invoked service. */
public class JaxWsServiceRule implements InstrumentationRule {

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        WebServiceEndpointInfo info = new WebServiceEndpointInfo();
        info.setTarget(invokedObject);
        info.loadEndpointInfo();
        return info;
    }
}
