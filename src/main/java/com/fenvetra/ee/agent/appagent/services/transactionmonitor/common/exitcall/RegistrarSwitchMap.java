/*
 * Lookup table from a POJOMatchType ordinal to a case number for the binders' switch statements.
 * It is sized to every enum constant, and any constant not assigned here maps to 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * The case of the exit-call rule binders' match rules (ExitCallRuleRegistrar, ExitCallRuleBinder) for each
 * {@link POJOMatchType}, as MatchCriteriaFactory maps them: MethodMatchRule, ClassMatchRule2, ClassMatchRule3,
 * SuffixMatchRule.
 */
final class RegistrarSwitchMap {
    /**
     * Unlike MatcherSwitchMap, case 4 here is DOTNET_CLASS_NAME_SUFFIX, and HAS_CLASS_ANNOTATION
     * is left at 0.
     */
    static final int[] matchTypes = new int[POJOMatchType.values().length];

    static {
        matchTypes[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        matchTypes[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 2;
        matchTypes[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 3;
        matchTypes[POJOMatchType.DOTNET_CLASS_NAME_SUFFIX.ordinal()] = 4;
    }

    private RegistrarSwitchMap() {
    }
}
