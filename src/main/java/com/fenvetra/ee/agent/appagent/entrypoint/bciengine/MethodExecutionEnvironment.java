/*
 * Holds a call's fixed data from construction, plus the result fields that the dispatcher fills in
 * before an end callback. It also formats a call for logs, with safeToString guarding each
 * argument.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.Arrays;

/**
 * One call of an instrumented method as an interceptor sees it: the invoked object, the class and method names and
 * the arguments, and, at the method's end, the return value or the exception it threw.
 * Loaded from the boot class path, beside the dispatcher.
 */
public class MethodExecutionEnvironment {

    private final Object invokedObject;
    private final String className;
    private final String methodName;
    /**
     * Kept as given, not copied: getParamValues returns this same array, so a change to an element
     * is seen by everyone holding it.
     */
    private final Object[] paramValues;
    private Object returnValue;
    private Throwable thrownException;
    private Object beginState;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.paramValues = paramValues;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getParamValues() {
        return paramValues;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public Throwable getThrownException() {
        return thrownException;
    }

    public void setThrownException(Throwable thrownException) {
        this.thrownException = thrownException;
    }

    /** What a fast interceptor's begin returned for this call, handed back to its end. */
    public Object getBeginState() {
        return beginState;
    }

    public void setBeginState(Object beginState) {
        this.beginState = beginState;
    }

    /**
     * Uses the declared class, not the runtime one; safeGetClassName gives the runtime class.
     */
    public String getClassAndMethodName() {
        return className + '.' + methodName;
    }

    /** The class name of the invoked object, or the declared class name when the method is static. */
    public String safeGetClassName() {
        // A null invoked object leaves only the declared name. For an instance of a subclass Bar
        // of declared class Foo, the result is Bar.
        if (invokedObject == null) {
            return className;
        }
        try {
            return invokedObject.getClass().getName();
        } catch (Throwable t) {
            return className;
        }
    }

    public String toString() {
        return toString(invokedObject, className, methodName, paramValues, thrownException, returnValue);
    }

    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues) {
        StringBuilder sb = new StringBuilder();
        // Gives, for example, Foo.bar(1, [a, b]) on Bar@ followed by the invoked object's identity
        // hash in hex; a null parameter array prints as ().
        sb.append(className).append('.').append(methodName).append('(');
        if (paramValues != null) {
            for (int i = 0; i < paramValues.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(safeToString(paramValues[i]));
            }
        }
        sb.append(')');
        if (invokedObject != null) {
            sb.append(" on ").append(invokedObject.getClass().getName()).append('@')
              .append(Integer.toHexString(System.identityHashCode(invokedObject)));
        }
        return sb.toString();
    }

    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues,
                                  Throwable thrownException, Object returnValue) {
        StringBuilder sb = new StringBuilder(toString(invokedObject, className, methodName, paramValues));
        // An exception takes precedence and the return value is then left out; with neither set,
        // the text ends in " returned null".
        if (thrownException != null) {
            sb.append(" threw ").append(thrownException);
        } else {
            sb.append(" returned ").append(safeToString(returnValue));
        }
        return sb.toString();
    }

    private static String safeToString(Object value) {
        if (value == null) {
            return "null";
        }
        try {
            // Object arrays, nested ones included, print their contents through deepToString;
            // primitive arrays fall to String.valueOf and print as their type and hash.
            return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
        } catch (Throwable t) {
            // A toString that throws must not break the caller's logging, so the class name is
            // printed instead.
            return value.getClass().getName();
        }
    }
}
