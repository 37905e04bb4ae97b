/*
 * Base for the matchers in this package. Every subclass in these files overrides only
 * matchesMethod, so each of them still admits any class through shouldInstrument.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A matcher that a rule carries beside its StringMatch criteria: as the method criterion of a rule
 * (MethodMatchRule/ClassMatchRule2 built with one) it selects methods by name, descriptor and access; added to a
 * rule with MatchCriteria2.addFilter it decides which classes the rule may weave. Both accept everything unless a
 * subclass says otherwise.
 */
public abstract class MatcherBase {

    /** Whether the rule may weave this class. */
    public boolean shouldInstrument(ClassDescriptor cls) {
        return true;
    }

    /** Whether this method of a matched class is selected. */
    public boolean matchesMethod(String name, String descriptor, int access) {
        // The base ignores the name, descriptor and access flags; subclasses test only the parts
        // they care about.
        return true;
    }
}
