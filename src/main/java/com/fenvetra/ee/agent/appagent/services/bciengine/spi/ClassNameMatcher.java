package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Lets a rule weave only the classes of these names (dotted). */
public class ClassNameMatcher extends MatcherBase {

    private final Set<String> names;

    public ClassNameMatcher(String[] names) {
        this.names = new HashSet<String>(Arrays.asList(names));
    }

    @Override
    public boolean shouldInstrument(ClassDescriptor cls) {
        return names.contains(cls.getClassName());
    }
}
