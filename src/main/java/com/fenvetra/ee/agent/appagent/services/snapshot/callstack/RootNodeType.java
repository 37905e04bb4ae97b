/*
 * Chosen by CallStackCollector.getRootNodeType: ROOT when the collector has no root class,
 * INTERCEPTOR when it does.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * Where a call graph is rooted in the sampled stacks: at the outermost frame (ROOT), or at the method that the
 * agent's interceptor was woven into, found below the interceptor's frame (INTERCEPTOR).
 */
public enum RootNodeType {
    ROOT, INTERCEPTOR
}
