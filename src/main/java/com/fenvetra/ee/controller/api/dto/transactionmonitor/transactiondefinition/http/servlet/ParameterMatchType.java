/*
 * Three checks, shared by cookie, header and parameter match data.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/**
 * How a request parameter or cookie is checked.
 */
public enum ParameterMatchType {
    CHECK_FOR_EXISTENCE, CHECK_FOR_NON_EXISTENCE, COMPARE_VALUE
}
