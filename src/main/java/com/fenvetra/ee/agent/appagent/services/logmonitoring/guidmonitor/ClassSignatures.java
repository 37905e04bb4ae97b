/*
 * Two one-element arrays, each naming a single String parameter, used to look up the setters by
 * reflection; the class has no instances.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * The parameter types of the layout setters the appender interceptors call: each takes the pattern.
 */
final class ClassSignatures {

    static final Class[] primaryParamTypes = new Class[] {String.class};
    static final Class[] secondaryParamTypes = new Class[] {String.class};

    private ClassSignatures() {
    }
}
