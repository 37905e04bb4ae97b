/*
 * Rule of kind CLASS_NAME: each constructor fixes the class test to the class's own dotted name
 * and fills one form of method criterion (pattern, name list, signatures or matcher) or none. A
 * String class name becomes an exact EQUALS match, while a StringMatch is used as given.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collections;
import java.util.List;

/**
 * Matches classes by their own name. Alone it names a class to bring into the scope of instrumentation (an include override of the default exclusions); with a method criterion it is a binding rule like MethodMatchRule.
 */
public class ClassMatchRule extends MatchCriteria2 {

    public ClassMatchRule(StringMatch classMatch) {
        // No method criterion is set, so matchesMethod accepts every method of a matched class.
        super(CLASS_NAME, classMatch);
    }

    public ClassMatchRule(StringMatch classMatch, StringMatch methodMatch) {
        super(CLASS_NAME, classMatch, methodMatch);
    }

    public ClassMatchRule(StringMatch classMatch, MethodSignature signature) {
        // The single signature is wrapped in a list so that the signature branch of matchesMethod
        // applies to it.
        super(CLASS_NAME, classMatch, Collections.singletonList(signature));
    }

    public ClassMatchRule(String className, StringMatch methodMatch) {
        super(CLASS_NAME, className, methodMatch);
    }

    /** A rule whose classes must also pass a class filter (MatcherBase.shouldInstrument). */
    public ClassMatchRule(String className, MatcherBase classFilter, StringMatch methodMatch) {
        super(CLASS_NAME, className, methodMatch);
        // matchesClass runs the added filter before the name test, so a class must pass both.
        addFilter(classFilter);
    }

    public ClassMatchRule(String className, String[] methodNames) {
        // Names match exactly by list membership: {"run"} selects run but not runAll.
        super(CLASS_NAME, className, methodNames);
    }

    public ClassMatchRule(String className, MethodSignature signature) {
        super(CLASS_NAME, className, Collections.singletonList(signature));
    }

    public ClassMatchRule(String className, List<MethodSignature> signatures) {
        super(CLASS_NAME, className, signatures);
    }
}
