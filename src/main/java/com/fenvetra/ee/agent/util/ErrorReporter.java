package com.fenvetra.ee.agent.util;

/**
 * The reporter of the agent's own errors that a kernel flavour hands the kernel (the proxy's
 * ProxyAgentBase.createErrorReporter). The kernel calls nothing on it in this tree.
 */
public interface ErrorReporter {
}
