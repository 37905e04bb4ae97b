/*
 * A single flag: whether reporting to the controller is on.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The reporter that sends the node's metrics to the controller.
 */
public interface IMetricReporter {

    boolean isReportingEnabled();
}
