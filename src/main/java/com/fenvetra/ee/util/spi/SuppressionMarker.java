package com.fenvetra.ee.util.spi;

/** Marks the agent's own threads: what they do is not recorded as the monitored application's activity. */
public interface SuppressionMarker {
}
