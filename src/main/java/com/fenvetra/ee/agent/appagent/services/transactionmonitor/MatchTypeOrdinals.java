/*
 * Maps each POJOMatchType ordinal to a switch case number, filled once in the static initializer.
 * A switch on that number keeps working even if the order of the enum's constants changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * The case of RuleMatcher's class-match switch for each {@link POJOMatchType} (0: the type matches no class).
 */
final class MatchTypeOrdinals {
    /**
     * Sized from values(), so any type not assigned below keeps case 0.
     */
    static final int[] matchTypeCases = new int[POJOMatchType.values().length];

    static {
        matchTypeCases[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        matchTypeCases[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 2;
        matchTypeCases[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 3;
        matchTypeCases[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 4;
    }

    private MatchTypeOrdinals() {
    }
}
