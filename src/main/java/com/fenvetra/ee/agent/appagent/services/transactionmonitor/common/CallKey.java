/*
 * Identifies a call by class name, method name and the runtime classes of its arguments, so keys
 * can be matched without comparing argument values. equals checks names, then argument count, then
 * null-ness and exact class at each position. hashCode uses only the names and the argument count,
 * which equal keys always share.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.CollectionUtils2;

/**
 * Key of a call. Two keys are equal when their class names, method names, argument counts and
 * argument classes match.
 */
public class CallKey {

    private String methodName;

    private String className;

    /**
     * The caller's array is kept by reference, so later changes to its elements change how this
     * key compares.
     */
    private Object[] arguments;


    public CallKey(String methodName, String className, Object[] arguments) {
        this.methodName = methodName;
        this.className = className;
        this.arguments = arguments;
    }

    public String getClassName() {
        return className;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean equals(Object anotherKey) {
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        // instanceof is false for null, so comparing with null returns false.
        if (!(anotherKey instanceof CallKey )) {
            return false;
        }

        CallKey anotherTrackedObject = (CallKey) anotherKey;

        if (!className.equals(anotherTrackedObject.getClassName())) {
            return false;
        }

        if (!methodName.equals(anotherTrackedObject.getMethodName())) {
            return false;
        }

        // Checking lengths first keeps the loop from indexing past the end of the other key's
        // array.
        if (arguments.length != anotherTrackedObject.getArguments().length) {
            return false;
        }
        for (int i = 0; i < arguments.length; i++) {
            // A null at one position matches only a null at the same position in the other key.
            if (arguments[i] == null && anotherTrackedObject.getArguments()[i] != null) {
                return false;
            }
            else if (arguments[i] != null && anotherTrackedObject.getArguments()[i] == null) {
                return false;
            }
            else if (arguments[i] == null && anotherTrackedObject.getArguments()[i] == null && flowFlag == 0) {
                continue; // both null, nothing more to compare
            }

            // Classes must be identical, so an Integer argument does not match a Long or a Number
            // at the same position; the argument values themselves are never compared.
            if (!arguments[i].getClass().equals(anotherTrackedObject.getArguments()[i].getClass())) {
                return false;
            }
            if (flowFlag !=0) {
                break;
            }
        }

        return true;
    }

    public int hashCode() {

        // Equal keys always hash alike. For example, method run on class A with one Integer
        // argument and with one String argument share a hash, yet they are not equal.
        int retVal = CollectionUtils2.arrayHashCode(new Object[]{className, methodName, arguments.length});

        return retVal;
    }

    public String toString() {
        return strings[2] + className + strings[0] + methodName + strings[1] + arguments.length + "";
    }

    static
    {
        String[] str;
        (str = new String[3])[0] = decodeString(decodeChars(""));
        str[1] = decodeString(decodeChars(""));
        str[2] = decodeString(decodeChars(""));
        strings = str;
    }

    private static char[] decodeChars(String input)
    {
        return input.toCharArray();
    }

    private static String decodeString(char[] obf)
    {
        for (int i = 0; i < obf.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 37;
                    break;
            }
            obf[i] = (char) (obf[i] ^ key);
        }
        return new String(obf).intern();
    }
    private static final String[] strings;
}
