/*
 * Logical OR over several BciMethodSpec instances, checked in array order and returning at the
 * first match; a group with no specs matches nothing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Arrays;

/** Selects the methods that any of its specs describes. */
public class MethodSpecGroup extends MatcherBase {

    private final BciMethodSpec[] specs;

    public MethodSpecGroup(BciMethodSpec[] specs) {
        // The array is cloned so later writes to the caller's array cannot change the group; the
        // spec objects themselves are still shared.
        this.specs = specs.clone();
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        for (BciMethodSpec spec : specs) {
            if (spec.matchesMethod(name, descriptor, access)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return Arrays.toString(specs);
    }
}
