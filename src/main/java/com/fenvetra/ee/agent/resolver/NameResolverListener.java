/*
 * The listener set on a NameResolver; ResolverHandle stores the name it is given.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * Told when the node name of this JVM has been discovered.
 */
public interface NameResolverListener {

    void nodeNameResolved(String nodeName);
}
