/*
 * Decides whether the bytecode engine instruments a class, by matching the class name, each
 * superclass name and each interface name against the configured set read from CollectionTypes.
 * The set is read again on every call, so configuration changes apply to classes seen later.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;

import java.util.Set;

/**
 * Limits an inheritance rule to the collection types set by configuration (CollectionTypes): a class passes when it,
 * a superclass or an interface it implements is one of them. With no types set, every class passes.
 */
public class TypeFilter extends MatcherBase {

    public boolean shouldInstrument(ClassDescriptor cls) {
        Set<String> types = CollectionTypes.getTypes();
        // An empty set lets every class through.
        if (types.isEmpty() || types.contains(cls.getClassName())) {
            return true;
        }
        for (String name : cls.getSuperClassNames()) {
            if (types.contains(name)) {
                return true;
            }
        }
        for (String name : cls.getInterfaceNames()) {
            if (types.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every TypeFilter compares equal and shares one hash, because the result depends only on
     * static configuration and not on instance state.
     */
    public boolean equals(Object o) {
        return o instanceof TypeFilter;
    }

    public int hashCode() {
        return TypeFilter.class.hashCode();
    }
}
