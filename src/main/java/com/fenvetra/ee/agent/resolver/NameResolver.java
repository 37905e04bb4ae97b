/*
 * Reports names that may be filled in later. A caller can poll tryResolve and then reread
 * getResolvedNode, or set one listener to be told.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * Finds the application, tier and node names of this JVM; the node name may be discovered some time after start.
 */
public interface NameResolver {

    String getResolvedApp();

    String getResolvedTier();

    String getResolvedNode();

    /** Whether the tier name is a fallback, no tier having been given. */
    boolean isFallbackTier();

    /** Tries once more to discover the node name; true once it is known. */
    boolean tryResolve();

    void setListener(NameResolverListener listener);
}
