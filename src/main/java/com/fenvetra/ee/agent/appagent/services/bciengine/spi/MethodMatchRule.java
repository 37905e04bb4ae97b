/*
 * Convenience constructors for a MatchCriteria2 whose class criterion is CLASS_NAME. Each pairs a
 * class name, given as a StringMatch or a plain String, with one way to select methods: a
 * StringMatch on the method name, an array of names, one or more MethodSignature values, or any
 * MatcherBase. All the matching logic lives in the superclass.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collections;
import java.util.List;

/**
 * Matches methods of the classes whose own name fits the class criterion.
 */
public class MethodMatchRule extends MatchCriteria2 {

    public MethodMatchRule(StringMatch classMatch) {
        super(CLASS_NAME, classMatch);
    }

    public MethodMatchRule(StringMatch classMatch, StringMatch methodMatch) {
        super(CLASS_NAME, classMatch, methodMatch);
    }

    public MethodMatchRule(StringMatch classMatch, MethodSignature signature) {
        // A single signature is wrapped in an immutable one-element list, so the list-taking
        // superclass constructor treats it exactly like several signatures.
        super(CLASS_NAME, classMatch, Collections.singletonList(signature));
    }

    public MethodMatchRule(String className, StringMatch methodMatch) {
        super(CLASS_NAME, className, methodMatch);
    }

    public MethodMatchRule(String className, String[] methodNames) {
        super(CLASS_NAME, className, methodNames);
    }

    public MethodMatchRule(String className, MethodSignature signature) {
        super(CLASS_NAME, className, Collections.singletonList(signature));
    }

    public MethodMatchRule(String className, List<MethodSignature> signatures) {
        super(CLASS_NAME, className, signatures);
    }

    public MethodMatchRule(String className, MatcherBase methodMatcher) {
        super(CLASS_NAME, className, methodMatcher);
    }
}
