/*
 * Logical OR of two method matchers, used where a rule takes a single method criterion.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The methods a rule weaves: those that either of two method criteria selects. */
public class CompositeAdvice extends MatcherBase {

    private final MatcherBase first;
    private final MatcherBase second;

    public CompositeAdvice(MatcherBase first, MatcherBase second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        // Short-circuits: second is asked only when first rejects the method.
        return first.matchesMethod(name, descriptor, access) || second.matchesMethod(name, descriptor, access);
    }

    @Override
    public String toString() {
        // Shows both in the form "a | b", using each matcher's own toString.
        return first + " | " + second;
    }
}
