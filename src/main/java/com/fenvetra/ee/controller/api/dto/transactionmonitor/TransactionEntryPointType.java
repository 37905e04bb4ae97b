/*
 * Lists entry point kinds; TransactionTypes.isSupported matches names against these constants
 * exactly, so renaming one changes which names it accepts.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kind of entry point a business transaction starts at.
 */
public enum TransactionEntryPointType {
    SERVLET, EJB, POJO, SPRING_BEAN, STRUTS_ACTION, JMS,
    WEB_SERVICE, BINARY_REMOTING, WEB, PYTHON_WEB, PHP_WEB, PHP_DRUPAL,
    PHP_WORDPRESS, ASP_DOTNET, DOTNET_JMS, POCO
}
