/*
 * Lists the endpoint kinds. ServiceEndpointTypes matches these names against
 * TransactionEntryPointType names, so renaming a constant changes which entry points are
 * supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * The kind of a service endpoint: the entry point type it was detected at (the resolvers take the constant of the
 * same name), or an asynchronous activity.
 */
public enum ServiceEndpointType {
    SERVLET, EJB, POJO, SPRING_BEAN, STRUTS_ACTION, JMS, WEB_SERVICE, BINARY_REMOTING, WEB, PYTHON_WEB, PHP_WEB,
    PHP_DRUPAL, PHP_WORDPRESS, ASP_DOTNET, DOTNET_JMS, POCO, ASYNC
}
