/*
 * Class filter based on exact membership of the dotted name in a fixed set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The part of a rule (MatchCriteria2's fourth criterion) that covers the whole of some built-in classes (dotted
 * names): every method of them may be woven, and a class filter built on it lets only them through.
 */
public class IncludeBuiltinModules extends MatcherBase {

    private final Set<String> classNames;

    public IncludeBuiltinModules(Collection<String> classNames) {
        // Copied, so later changes to the given collection have no effect; java.util.HashMap
        // passes only if that exact name was given.
        this.classNames = new HashSet<String>(classNames);
    }

    @Override
    public boolean shouldInstrument(ClassDescriptor cls) {
        return classNames.contains(cls.getClassName());
    }
}
