package com.fenvetra.ee.agent.commonservices;

/**
 * The time events are stamped with.
 */
public interface AgentClock {

    /** @return the current time in milliseconds, on the controller's clock when its skew is known */
    long now();
}
