/*
 * Shortens a class name to the part after its last '.' or '$' for display, passing null through.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Display names of the classes that entry and exit points are named after.
 */
public class BaseExitCallCollector {

    /** The class's name as shown in a transaction or call name: its simple name, without package or outer class. */
    public static String toDisplayName(String className) {
        if (className == null) {
            return null;
        }
        // Example: in "a.b.Outer$Inner" the last '.' is at 3 and the '$' is at 9, so start is 10
        // and "Inner" is returned; with neither character, start is 0 and the whole name is kept.
        int start = Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1;
        return className.substring(start);
    }
}
