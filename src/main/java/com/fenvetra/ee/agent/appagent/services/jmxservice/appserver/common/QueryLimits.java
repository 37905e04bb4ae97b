/*
 * A holder of one static volatile setting that other code reads directly; the class cannot be
 * instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * Limits of the MBean queries the JMX service runs.
 */
public final class QueryLimits {

    /** The most MBean names one query may return. */
    public static volatile int maxSize = 500;

    private QueryLimits() {
    }
}
