/*
 * Read-only view of a class under consideration, which MatchCriteria2.matchesClass queries
 * according to the rule's kind: its own name for name rules, the superclass names for SUPER_CLASS
 * and the interface names for INTERFACE.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Collection;

/**
 * A class as the engine sees it while deciding whether to weave it: its dotted name, its methods, and, read on
 * demand, the names of its superclasses and of every interface it implements.
 */
public interface ClassDescriptor {

    String getClassName();

    /** The loader that defines the class (null for the bootstrap loader). */
    ClassLoader getClassLoader();

    MethodDescriptor[] getMethods();

    /** The dotted names of the superclasses, nearest first. */
    Collection<String> getSuperClassNames();

    /** The dotted names of all interfaces the class implements, directly or through its supertypes. */
    Collection<String> getInterfaceNames();
}
