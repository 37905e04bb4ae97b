/*
 * Applies the same name-only test as MethodMatcher, but as a MethodFilter subtype, so it can go
 * where a per-method filter is expected; overloads are not told apart.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** Selects the methods whose name a string match accepts. */
public class MethodNameMatcher extends MethodFilter {

    private final StringMatch nameMatch;

    public MethodNameMatcher(StringMatch nameMatch) {
        this.nameMatch = nameMatch;
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        return nameMatch.matchString(name);
    }
}
