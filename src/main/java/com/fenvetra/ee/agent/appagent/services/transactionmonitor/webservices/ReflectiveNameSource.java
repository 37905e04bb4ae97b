/*
 * Declares the six string names a web-service call can expose to naming and matching: operation,
 * endpoint URL, SOAP action, WSDL location, namespace and payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Where {@link LazyServiceInfo} reads a web-service call's names from, when it first needs them. */
public interface ReflectiveNameSource {

    String getOperation();

    String getEndpointUrl();

    String getSoapAction();

    String getWsdlLocation();

    String getOperationNamespace();

    String getPayload();
}
