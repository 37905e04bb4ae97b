/*
 * Lets the service switch the provider's detailed counts on or off without depending on the
 * provider's concrete type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * What the transaction-monitor service keeps of its JMX information provider: the switch for its detailed counts.
 */
public interface MonitorInfoSource {

    void setDetailMode(boolean detailMode);
}
