package com.fenvetra.ee.agent.util;

/**
 * A component of a snapshot (a sampler, a call graph builder or reporter, a transaction) that the hotspot controller switches on and off with the snapshot service.
 */
public interface ActivatableComponent {
}
