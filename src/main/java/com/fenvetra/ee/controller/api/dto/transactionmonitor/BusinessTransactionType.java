/*
 * Thirteen constants, from Java servlet and EJB entry points to Python and PHP web ones.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kind of a business transaction, by the entry point it starts at.
 */
public enum BusinessTransactionType {
    SERVLET, EJB, POJO, SPRING_BEAN, STRUTS_ACTION, JMS,
    HTTP, WEB, PYTHON_WEB, PHP_WEB, PHP_DRUPAL, PHP_WORDPRESS, WEB_SERVICE
}
