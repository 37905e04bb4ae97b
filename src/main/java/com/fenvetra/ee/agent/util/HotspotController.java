/*
 * A singleton holding a volatile on/off flag and a synchronized weak-keyed map of registered
 * components. The map compares keys with the components' equals and hashCode, and an entry
 * disappears once nothing else holds its component strongly.
 */
package com.fenvetra.ee.agent.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hotspot collection on or off for the agent, and the components (samplers, call-graph builders, transactions)
 * that take part in it, held weakly so that a finished one goes away by itself.
 */
public final class HotspotController {

    private static final HotspotController INSTANCE = new HotspotController();

    private final Map<Object, Boolean> components = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    private volatile boolean enabled;

    private HotspotController() {
    }

    public static HotspotController getInstance() {
        return INSTANCE;
    }

    public void register(ActivatableComponent component) {
        this.components.put(component, Boolean.TRUE);
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }
}
