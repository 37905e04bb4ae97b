/*
 * Listener that keeps the latest integer version parsed from a property value. It ignores the
 * service and property names it is given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;

/**
 * Keeps the version a service property states ({@link TransactionMonitorConfigurator2} registers it for its version
 * property): the last value that reads as a whole number; 0 until one is given.
 */
public class VersionPropertyListener implements ServicePropertyListener {

    /**
     * Volatile, so readers see the latest parsed value without locking.
     */
    private volatile int version;

    public void servicePropertyChanged(String serviceName, String propertyName, String value) {
        if (value == null) {
            return;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 7 " gives 7. A number outside int
            // range also throws NumberFormatException and leaves the previous version.
            version = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // not a version: the last one stands
        }
    }

    public int getVersion() {
        return version;
    }
}
