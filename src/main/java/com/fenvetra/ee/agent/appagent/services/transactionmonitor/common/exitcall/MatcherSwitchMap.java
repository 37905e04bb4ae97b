/*
 * Lookup table from a POJOMatchType ordinal to a small case number for the matchers' switch
 * statements. The array is sized to every enum constant, and only four constants are given numbers
 * 1 to 4. Any other constant maps to 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * The case of the exit-call rule matchers' class tests (ExitCallMatcher, ExitCallRuleMatcher) for each
 * {@link POJOMatchType}: the class itself, a superclass, an interface, a class annotation.
 */
final class MatcherSwitchMap {
    /**
     * Indexed by ordinal(); for example, matchTypes[IMPLEMENTS_INTERFACE.ordinal()] is 3.
     */
    static final int[] matchTypes = new int[POJOMatchType.values().length];

    static {
        matchTypes[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        matchTypes[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 2;
        matchTypes[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 3;
        matchTypes[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 4;
    }

    private MatcherSwitchMap() {
    }
}
