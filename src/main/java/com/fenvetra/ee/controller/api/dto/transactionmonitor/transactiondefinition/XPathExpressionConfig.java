/*
 * A read-only pair of an XPath expression string and an optional flag. With no setters, a new
 * instance holds null and false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class XPathExpressionConfig {

    private String expression;
    private boolean optional;

    public String getExpression() {
        return expression;
    }

    public boolean isOptional() {
        return optional;
    }
}
