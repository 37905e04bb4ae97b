/*
 * Holds the seven values of a reflective call, set once in the constructor and never changed
 * afterwards. Whoever makes the call reads them through the getters, and the index picks the class
 * loader cache entry.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * A static method to call reflectively on a class found by name: the method with its parameter types and first
 * argument, and the method that takes an extra argument, with its parameter types; the index selects the class
 * loader cache entry.
 */
public class ReflectiveCallSpec {

    private final String className;
    private final String methodName;
    private final String firstArgument;
    private final Class<?>[] paramTypes;
    private final String argMethodName;
    private final Class<?>[] argMethodParamTypes;
    private final int index;

    /**
     * No value is checked, so nulls are kept as given.
     */
    public ReflectiveCallSpec(String className, String methodName, String firstArgument, Class<?>[] paramTypes,
                              String argMethodName, Class<?>[] argMethodParamTypes, int index) {
        this.className = className;
        this.methodName = methodName;
        this.firstArgument = firstArgument;
        this.paramTypes = paramTypes;
        this.argMethodName = argMethodName;
        this.argMethodParamTypes = argMethodParamTypes;
        this.index = index;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getFirstArgument() {
        return firstArgument;
    }

    /**
     * Returns the array the constructor got, not a copy, so a change to it is seen by every holder
     * of this spec.
     */
    public Class<?>[] getParamTypes() {
        return paramTypes;
    }

    public String getArgMethodName() {
        return argMethodName;
    }

    public Class<?>[] getArgMethodParamTypes() {
        return argMethodParamTypes;
    }

    public int getIndex() {
        return index;
    }
}
