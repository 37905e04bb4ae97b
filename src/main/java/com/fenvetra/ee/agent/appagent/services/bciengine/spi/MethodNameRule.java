/*
 * Compares against one fixed String, exactly and case-sensitively.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the methods of a matched class that have the given name.
 */
public class MethodNameRule extends MatcherBase {

    private final String methodName;

    public MethodNameRule(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        // A null name given at construction matches nothing instead of throwing.
        return methodName != null && methodName.equals(name);
    }
}
