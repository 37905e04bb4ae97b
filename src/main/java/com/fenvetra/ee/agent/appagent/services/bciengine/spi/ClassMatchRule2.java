/*
 * Rule of kind SUPER_CLASS: matchesClass tries the class criterion on each name getSuperClassNames
 * returns and succeeds on the first hit. With the class name x.Base, a class whose superclasses
 * are x.Mid and then x.Base matches on the second name. A String class name is an exact match, so
 * it must be given in full.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collections;
import java.util.List;

/**
 * Matches methods of the classes that inherit from a class the class criterion names.
 */
public class ClassMatchRule2 extends MatchCriteria2 {

    public ClassMatchRule2(StringMatch classMatch) {
        super(SUPER_CLASS, classMatch);
    }

    public ClassMatchRule2(StringMatch classMatch, StringMatch methodMatch) {
        super(SUPER_CLASS, classMatch, methodMatch);
    }

    public ClassMatchRule2(StringMatch classMatch, MethodSignature signature) {
        super(SUPER_CLASS, classMatch, Collections.singletonList(signature));
    }

    public ClassMatchRule2(String className, StringMatch methodMatch) {
        super(SUPER_CLASS, className, methodMatch);
    }

    public ClassMatchRule2(String className, String[] methodNames) {
        super(SUPER_CLASS, className, methodNames);
    }

    public ClassMatchRule2(String className, MethodSignature signature) {
        super(SUPER_CLASS, className, Collections.singletonList(signature));
    }

    public ClassMatchRule2(String className, List<MethodSignature> signatures) {
        super(SUPER_CLASS, className, signatures);
    }

    public ClassMatchRule2(String className, MatcherBase methodMatcher) {
        // The given matcher alone decides which methods are selected.
        super(SUPER_CLASS, className, methodMatcher);
    }

    /** A rule whose classes must also pass a class filter of their own (it becomes the rule's parent). */
    public ClassMatchRule2(String className, AbstractClassFilter classFilter, MatcherBase methodMatcher) {
        super(SUPER_CLASS, className, methodMatcher);
        // Set after construction; matchesClass asks the parent first, so a class the filter
        // refuses fails before its superclass names are read.
        setParent(classFilter);
    }
}
