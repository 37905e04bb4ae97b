/*
 * Holds one exclusion as an argument index, an exact class name and a string value. The matches
 * method compares the argument's runtime class name and its toString result. The equals and
 * hashCode methods use the same three fields, so equal rules collapse in a hash set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A split exclusion of a class's configuration element, read by {@link MethodSplitInterceptor}: a call whose argument
 * at the index is of the named type and has the given value is not split.
 */
class SplitRule {

    private final int argumentIndex;
    private final String typeName;
    private final String value;

    SplitRule(int argumentIndex, String typeName, String value) {
        this.argumentIndex = argumentIndex;
        this.typeName = typeName;
        this.value = value;
    }

    boolean matches(Object[] params) {
        // A null argument list, an index past its end or a null argument never matches.
        if (params == null || argumentIndex >= params.length || params[argumentIndex] == null) {
            return false;
        }
        Object argument = params[argumentIndex];
        // Exact class name, so a subclass of the named type does not match. A rule
        // 1:java.lang.Integer=5 matches params {"a", 5}, because Integer 5 has that class name and
        // its toString is "5".
        return argument.getClass().getName().equals(typeName) && argument.toString().equals(value);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SplitRule)) {
            return false;
        }
        SplitRule rule = (SplitRule) other;
        return argumentIndex == rule.argumentIndex && typeName.equals(rule.typeName) && value.equals(rule.value);
    }

    @Override
    public int hashCode() {
        return (argumentIndex * 31 + typeName.hashCode()) * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return argumentIndex + ":" + typeName + "=" + value;
    }
}
