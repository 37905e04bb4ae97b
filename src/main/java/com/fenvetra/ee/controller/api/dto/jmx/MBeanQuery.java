/*
 * Selects MBeans by a domain and an object-name pattern, together with an array of QueryExpression
 * entries and a queryLogicalOperator string, and lists the attributes to trend. The operator is
 * the only field with a setter; it is plain text, and nothing here checks its value.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanQuery implements ITransientOperationParameters {

    private String queryLogicalOperator;
    private String[] attributesToTrend;
    private String domain;
    private String mbeanPattern;
    private QueryExpression[] queryExpressions;

    public String[] getAttributesToTrend() {
        return attributesToTrend;
    }

    public String getDomain() {
        return domain;
    }

    public String getMbeanPattern() {
        return mbeanPattern;
    }

    public QueryExpression[] getQueryExpressions() {
        return queryExpressions;
    }

    public String getQueryLogicalOperator() {
        return queryLogicalOperator;
    }

    public void setQueryLogicalOperator(String queryLogicalOperator) {
        this.queryLogicalOperator = queryLogicalOperator;
    }
}
