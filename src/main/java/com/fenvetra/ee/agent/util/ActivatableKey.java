package com.fenvetra.ee.agent.util;

/**
 * A metric key whose metric is collected only while it is active.
 */
public interface ActivatableKey {
}
