/*
 * Holds a name, a queryExpressionType string and a vaue string; all three have getters only and
 * may be null.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class QueryExpression {

    private String name;
    private String queryExpressionType;
    private String vaue;

    public String getName() {
        return name;
    }

    public String getQueryExpressionType() {
        return queryExpressionType;
    }

    public String getVaue() {
        return vaue;
    }
}
