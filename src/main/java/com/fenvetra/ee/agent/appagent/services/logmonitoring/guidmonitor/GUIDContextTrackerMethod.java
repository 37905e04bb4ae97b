/*
 * Checks a configured tracker method before use: the factory returns an instance only for a
 * well-formed Java identifier with a parameter count from 0 to 2.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * A method of the configured GUID tracker class: a method name and how many parameters it takes (the GUID, and
 * at most one argument more).
 */
final class GUIDContextTrackerMethod {

    private static final int MAX_PARAMETERS = 2;

    private final String name;
    private final int parameterCount;

    private GUIDContextTrackerMethod(String name, int parameterCount) {
        this.name = name;
        this.parameterCount = parameterCount;
    }

    /** @return the method, or null when the name is not a Java method name or it takes too many parameters. */
    static GUIDContextTrackerMethod getAndValidateTrackerMethod(String name, int parameterCount) {
        // e.g. begin with 1 passes, while an empty name, 2go, or a count of 3 or -1 give null.
        if (name == null || name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))
                || parameterCount < 0 || parameterCount > MAX_PARAMETERS) {
            return null;
        }
        // Every later character must be an identifier part, so a-b is refused here.
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return null;
            }
        }
        return new GUIDContextTrackerMethod(name, parameterCount);
    }

    /**
     * The name and the count, e.g. begin/1.
     */
    public String toString() {
        return name + '/' + parameterCount;
    }
}
