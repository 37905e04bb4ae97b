/*
 * A fixed set of four comparison kinds: one exact match and three substring positions (anywhere,
 * start, end).
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * How a query expression of a JMX rule compares an attribute with its value.
 */
public enum QueryExpressionType {
    MATCH, ANY_SUBSTRING, INITIAL_SUBSTRING, FINAL_SUBSTRING
}
