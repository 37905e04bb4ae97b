/*
 * Limits scheduler units to milliseconds and seconds, each mapped by toTimeUnit to the
 * java.util.concurrent TimeUnit of the same name.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.TimeUnit;

/** Units in which the agent's schedulers take delays and periods. */
public enum AgentTimeUnit {
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS);

    private final TimeUnit unit;

    AgentTimeUnit(TimeUnit unit) {
        this.unit = unit;
    }

    public TimeUnit toTimeUnit() {
        return unit;
    }
}
