/*
 * Rule of kind INTERFACE: matchesClass tries the class criterion on every name getInterfaceNames
 * returns and accepts the class if any one matches. A String name is an exact match, so x.Api
 * selects the implementers of x.Api but not those implementing only x.ApiExt.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collections;
import java.util.List;

/**
 * Matches methods of the classes that implement, directly or through their supertypes, an interface the class criterion names.
 */
public class ClassMatchRule3 extends MatchCriteria2 {

    public ClassMatchRule3(StringMatch classMatch) {
        // With no method criterion, every method of an implementer is selected, including methods
        // that the interface does not declare.
        super(INTERFACE, classMatch);
    }

    public ClassMatchRule3(StringMatch classMatch, StringMatch methodMatch) {
        super(INTERFACE, classMatch, methodMatch);
    }

    public ClassMatchRule3(StringMatch classMatch, MethodSignature signature) {
        super(INTERFACE, classMatch, Collections.singletonList(signature));
    }

    public ClassMatchRule3(String className, StringMatch methodMatch) {
        super(INTERFACE, className, methodMatch);
    }

    public ClassMatchRule3(String className, String[] methodNames) {
        super(INTERFACE, className, methodNames);
    }

    public ClassMatchRule3(String className, MethodSignature signature) {
        super(INTERFACE, className, Collections.singletonList(signature));
    }

    public ClassMatchRule3(String className, List<MethodSignature> signatures) {
        super(INTERFACE, className, signatures);
    }

    /** The methods a method criterion (an advice) selects, on the implementers of the named interface or class. */
    public ClassMatchRule3(String className, MatcherBase methods) {
        // To combine two method criteria here, pass a CompositeAdvice.
        super(INTERFACE, className, methods);
    }
}
