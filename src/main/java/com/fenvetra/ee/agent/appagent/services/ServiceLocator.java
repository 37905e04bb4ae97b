/*
 * A single instance is created when the class loads, and it holds one default service. getInstance
 * returns the instance publicly; inside the package, the static getService and getLogger return
 * the same default service and logger without going through it. The default's record methods only
 * log at debug level.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import org.apache.log4j.Logger;

/**
 * Gives threads their exit-call service. The default one, for threads no gateway was set for, takes no record:
 * it is neither active nor enabled.
 */
public final class ServiceLocator {

    private static final Logger logger = Logger.getLogger(ServiceLocator.class);
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private final Service defaultService = new Service() {
        public boolean isActive() {
            return false;
        }

        public boolean isEnabled() {
            return false;
        }

        // Persistent, so a thread that falls back on the default keeps it after its transaction
        // instead of being handed the default again.
        public boolean isPersistent() {
            return true;
        }

        public void process(TransactionRecord record) {
            logger.debug("no gateway takes the exit call " + record);
        }

        public void register(TransactionRecord record) {
            logger.debug("no gateway registers the exit call " + record);
        }
    };

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public Service getDefaultService() {
        return defaultService;
    }

    static Service getService() {
        return INSTANCE.defaultService;
    }

    static Logger getLogger() {
        return logger;
    }
}
