/*
 * Implementers expose their switch state through this getter and setter pair.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A component that is switched off while the agent is disabled, and back on when it is enabled.
 */
public interface Activatable {

    boolean isActive();

    void setActive(boolean active);
}
