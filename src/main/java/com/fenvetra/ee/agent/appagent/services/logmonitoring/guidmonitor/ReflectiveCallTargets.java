/*
 * Defines, at class initialization, the names, parameter types and two ReflectiveCallSpec
 * instances that GuidFailureMonitor hands to ReflectiveInvoker, together with the failure limit
 * and the log message format.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

/**
 * Holds the reflective call targets used by the GUID monitor.
 */
public class ReflectiveCallTargets {

    // Entry method constants
    public static final int MODE_ENTRY = 0;
    /**
     * MODE_ENTRY and MODE_EXIT are passed as the last argument of entryCall and exitCall, giving
     * the two specs the distinct values 0 and 1.
     */
    public static final int MODE_EXIT = 1;
    public static final int ENTRY_MODE = 2;
    /**
     * GuidFailureMonitor disables a callback once its failure count exceeds this value, that is,
     * on its sixth failure.
     */
    public static final int LIMIT = 5;

    // Target specifications
    public static final String entryMethodName = unscrambleString( scrambleChars(""));
    public static final String exitMethodName = unscrambleString( scrambleChars(""));
    public static final String exitMethodNameValue = unscrambleString( scrambleChars(""));
    public static final String exitClassName = unscrambleString( scrambleChars(""));
    public static final String returnTypeName = unscrambleString( scrambleChars(""));
    public static final String stringName = unscrambleString( scrambleChars(""));
    public static final String targetClassName = unscrambleString( scrambleChars(""));

    public static final String lookupName = unscrambleString( scrambleChars(""));
    /**
     * Evaluated once when the class initializes, so later changes to AgentContext's enabled state
     * do not change the format; GuidFailureMonitor uses it as a String.format pattern with one
     * argument.
     */
    public static final String logFormat =
            unscrambleString( scrambleChars("")) +
                    (AgentContext.getInstance().isEnabled() ?
                            unscrambleString( scrambleChars("")) :
                            unscrambleString( scrambleChars("")));

    public static final String guidPrefix = unscrambleString( scrambleChars(""));

    /**
     * The two-element arrays, starting with String, and the one-element String arrays line up with
     * the two-argument and one-argument static invocations made by ReflectiveInvoker.
     */
    public static final Class[] entryParamTypes = new Class[]{String.class, Object.class};
    public static final Class[] exitParamTypes = new Class[]{String.class};

    public static final Class[] setParamTypes = new Class[]{String.class, String.class};
    public static final Class[] singleParamTypes = new Class[]{String.class};

    /**
     * Relies on the String and Class fields above already being set; moving these declarations
     * above them would pass null because static fields initialize in textual order.
     */
    public static final ReflectiveCallSpec entryCall = new ReflectiveCallSpec(targetClassName,
                                            exitClassName, guidPrefix, entryParamTypes, returnTypeName,
                                            exitParamTypes, MODE_ENTRY);


    public static final ReflectiveCallSpec exitCall = new ReflectiveCallSpec(targetClassName,
            exitMethodNameValue, guidPrefix, setParamTypes, returnTypeName,
            singleParamTypes, MODE_EXIT);

    private static char[] scrambleChars( String message) {
        char[] chars = message.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 72;
        }
        return chars;
    }

    private static String unscrambleString( char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= i % 5 == 0 ? 24 : (i % 5 == 1 ? 122 : (i % 5 == 2 ? 34 : (i % 5 == 3 ? 43 : 72)));
        }
        return new String(chars).intern();
    }
}
