/*
 * Two MatchCriteria2 constructors with a CLASS_NAME criterion: one selects methods with a
 * StringMatch on the name, the other with any MatcherBase.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A rule on the classes whose name fits a string match (contains, starts with...), selecting the given methods. */
public class StringMatchRule extends MatchCriteria2 {

    public StringMatchRule(StringMatch classMatch, MatcherBase methodMatcher) {
        super(CLASS_NAME, classMatch);
        // The matcher is attached after construction because the superclass constructor used here
        // takes no method matcher.
        setMethodMatcher(methodMatcher);
    }

    public StringMatchRule(StringMatch classMatch, StringMatch methodMatch) {
        super(CLASS_NAME, classMatch, methodMatch);
    }
}
