/*
 * Builds one POJO match rule that pairs an exact class name with an exact method name, for other
 * code to register as an entry point.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

/**
 * The POJO rule of Play's Java action call (MatchPointRegistrar.registerSplitRule): the class and its method, matched
 * as a POJO entry point. Play's class and method are hidden names in the first commit: empty here, so the rule
 * matches nothing (README).
 */
final class PlayFrameworkMatchRule extends POJOMatchRule {

    private static final String ACTION_CLASS = "";
    private static final String ACTION_METHOD = "";

    /**
     * Each call returns a new enabled rule, so a caller may change the one it gets without
     * affecting others.
     */
    static PlayFrameworkMatchRule getJavaPlayMatchRule() {
        PlayFrameworkMatchRule rule = new PlayFrameworkMatchRule();
        rule.setEnabled(true);
        rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, ACTION_CLASS));
        // The method match is an array because a POJO rule can list several method matches; here
        // it holds one EQUALS match.
        rule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.EQUALS, ACTION_METHOD)});
        return rule;
    }
}
