/*
 * Never instantiated, since the constructor is private; it serves only as the outer type of
 * AccessType, whose two constants are the only kinds a step can be.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * The bridge that {@link RequestFieldReader} loads in the application's class loader to reach a wrapped request's
 * container request; its access kinds name how each step of a {@link FieldMatcher} reads.
 */
public final class WrappedServletRequestParamSafetyTester {

    /** A step reads a field, or calls a no-argument method. */
    public enum AccessType {
        FIELD, METHOD
    }

    private WrappedServletRequestParamSafetyTester() {
    }
}
