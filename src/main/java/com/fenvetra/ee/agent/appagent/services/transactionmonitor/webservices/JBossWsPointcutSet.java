/*
 * Builds the name source from the invoked object alone; the class name, method name and arguments
 * are not consulted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The JBossWS entry's names: read from the invoked endpoint's qualified service name. */
public class JBossWsPointcutSet implements InstrumentationRule {

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        return new ServiceEndpointInfo(invokedObject);
    }
}
