/*
 * Selects methods by name alone and ignores the descriptor and access flags, so every overload
 * whose name the StringMatch accepts is selected.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** Selects methods by name (a {@link StringMatch} on the method name), whatever their class. */
public class MethodMatcher extends MatcherBase {

    private final StringMatch methodName;

    public MethodMatcher(StringMatch methodName) {
        this.methodName = methodName;
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        // The kind of comparison is decided entirely by the StringMatch.
        return methodName.matchString(name);
    }
}
