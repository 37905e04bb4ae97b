/*
 * Convenience constructors for a MatchCriteria2 whose class criterion is NAME_SUFFIX, so the class
 * part is compared against the end of the class name. Each constructor pairs that suffix, given as
 * a StringMatch or a String, with one method selector: a name StringMatch, a name array, one or
 * more MethodSignature values, or a MatcherBase.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collections;
import java.util.List;

/**
 * Matches methods of the classes whose name ends with the given suffix.
 */
public class SuffixMatchRule extends MatchCriteria2 {

    public SuffixMatchRule(StringMatch classMatch) {
        super(NAME_SUFFIX, classMatch);
    }

    public SuffixMatchRule(StringMatch classMatch, StringMatch methodMatch) {
        super(NAME_SUFFIX, classMatch, methodMatch);
    }

    public SuffixMatchRule(StringMatch classMatch, MethodSignature signature) {
        super(NAME_SUFFIX, classMatch, Collections.singletonList(signature));
    }

    public SuffixMatchRule(String className, StringMatch methodMatch) {
        super(NAME_SUFFIX, className, methodMatch);
    }

    public SuffixMatchRule(String className, String[] methodNames) {
        super(NAME_SUFFIX, className, methodNames);
    }

    public SuffixMatchRule(String className, MethodSignature signature) {
        // A lone signature becomes an immutable one-element list, so the superclass handles it
        // exactly like a longer list.
        super(NAME_SUFFIX, className, Collections.singletonList(signature));
    }

    public SuffixMatchRule(String className, List<MethodSignature> signatures) {
        super(NAME_SUFFIX, className, signatures);
    }

    public SuffixMatchRule(String className, MatcherBase methodMatcher) {
        super(NAME_SUFFIX, className, methodMatcher);
    }
}
