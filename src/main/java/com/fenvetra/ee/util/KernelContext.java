/*
 * A class loader whose parent is the loader of the kernel object's class, logged at debug level
 * when created.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

/** The class loader of the agent kernel: the parent of the loaders of its services. */
public class KernelContext extends ClassLoader {
    public KernelContext(Object kernel, AgentLogger logger) {
        super(kernel.getClass().getClassLoader());
        if (logger.isDebugEnabled()) {
            logger.debug("kernel class loader: " + getParent());
        }
    }
}
