/*
 * Matches methods by name and access flags only; the descriptor is ignored. equals and hashCode
 * compare the two flags, so matchers built with the same flags are equal.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;

import java.lang.reflect.Modifier;

/**
 * Method criterion of the capture rules: the constructors of a class (or, with constructors false, its other
 * methods), the public ones only if publicOnly.
 */
public class InstanceMatcher extends MatcherBase {

    private final boolean constructors;
    private final boolean publicOnly;

    public InstanceMatcher(boolean constructors, boolean publicOnly) {
        this.constructors = constructors;
        this.publicOnly = publicOnly;
    }

    public boolean matchesMethod(String name, String descriptor, int access) {
        // Compares booleans: with constructors true only "<init>" passes, with false every other
        // name passes, "<clinit>" included.
        if (constructors != "<init>".equals(name)) {
            return false;
        }
        // Access is read as reflection modifier bits; e.g. a private constructor fails when
        // publicOnly is set.
        return !publicOnly || Modifier.isPublic(access);
    }

    public boolean equals(Object o) {
        return o instanceof InstanceMatcher && ((InstanceMatcher) o).constructors == constructors
                && ((InstanceMatcher) o).publicOnly == publicOnly;
    }

    public int hashCode() {
        // Gives each of the four flag combinations its own value, 0 to 3.
        return (constructors ? 2 : 0) + (publicOnly ? 1 : 0);
    }
}
