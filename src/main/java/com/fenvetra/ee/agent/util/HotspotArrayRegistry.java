/*
 * A process-wide singleton list of arrays, guarded by the instance lock. unregister compares by
 * identity and removes only the first occurrence, so an array registered twice must be
 * unregistered twice.
 */
package com.fenvetra.ee.agent.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-thread hotspot arrays in use (indexed by thread id).
 */
public final class HotspotArrayRegistry {

    private static final HotspotArrayRegistry INSTANCE = new HotspotArrayRegistry();

    private final List<Object[]> arrays = new ArrayList<Object[]>();

    private HotspotArrayRegistry() {
    }

    public static HotspotArrayRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Object[] array) {
        this.arrays.add(array);
    }

    public synchronized void unregister(Object[] array) {
        for (int i = 0; i < this.arrays.size(); i++) {
            if (this.arrays.get(i) == array) {
                this.arrays.remove(i);
                return;
            }
        }
    }
}
