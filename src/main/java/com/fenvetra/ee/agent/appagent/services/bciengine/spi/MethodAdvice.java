/*
 * Adapts one BciMethodSpec to the MatcherBase contract by handing both method selection and its
 * string form to the spec, while class filtering stays the inherited accept-all.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The methods a rule weaves: those that one method spec describes. */
public class MethodAdvice extends MatcherBase {

    private final BciMethodSpec spec;

    public MethodAdvice(BciMethodSpec spec) {
        this.spec = spec;
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        return spec.matchesMethod(name, descriptor, access);
    }

    @Override
    public String toString() {
        return spec.toString();
    }
}
