/*
 * An ErrorSignature identified only by its name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;

/** The signature of an error metric registered under its name (ErrorMetricsReporter's event metrics). */
final class MetricErrorHandler implements ErrorSignature {

    private final String name;

    MetricErrorHandler(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend on the name alone, so two instances made with the same name act
        // as one signature in a hash map.
        return o instanceof MetricErrorHandler && ((MetricErrorHandler) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
