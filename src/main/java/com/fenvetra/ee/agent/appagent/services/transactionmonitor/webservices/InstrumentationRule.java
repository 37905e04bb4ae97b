/*
 * A strategy that turns one intercepted call's target, class, method and arguments into a source
 * of service names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * How a web-service entry point reads the called service's names: from the intercepted call it makes the
 * {@link ReflectiveNameSource} that {@link LazyServiceInfo} reads when the names are first needed.
 */
public interface InstrumentationRule {

    ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params);
}
