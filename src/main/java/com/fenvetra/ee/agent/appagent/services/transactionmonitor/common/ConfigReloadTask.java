/*
 * Wraps the registry's refresh as a task that keeps no state of its own: the registry and logger
 * are fixed at construction, and each run performs exactly one refresh.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

/** The business transaction registry's periodic refresh from the controller; a failed run is logged, the next one runs. */
class ConfigReloadTask implements Task {

    private final BusinessTransactionRegistry registry;
    private final Logger logger;

    ConfigReloadTask(BusinessTransactionRegistry registry, Logger logger) {
        this.registry = registry;
        this.logger = logger;
    }

    public void run() {
        try {
            registry.refresh();
        } catch (RuntimeException e) {
            logger.warn("business transaction refresh failed", e);
        }
    }
}
