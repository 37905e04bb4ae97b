/*
 * Reads the bound interceptor and the thread's record afresh on each call. methodEnd acts only
 * when methodStart returned non-zero, so each recorded exit pairs with a recorded entry.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

/**
 * The dispatcher of the calls woven inline into hotspot methods: it hands each entry and exit, with the method's
 * hotspot index, to the bound hotspot interceptor together with the current thread's hotspot record, when the thread
 * records a transaction.
 */
public class HotspotInterceptorDelegatorBoot {

    private static volatile IHotspotInterceptor interceptor;

    public static void bindInterceptor(IHotspotInterceptor hotspotInterceptor) {
        interceptor = hotspotInterceptor;
    }

    /** At a hotspot method's entry: 1 when the entry was recorded, else 0. */
    public static int methodStart(int hotspotIndex) {
        IHotspotInterceptor bound = interceptor;
        BootHotspotData data = BootHotspotData.getCurrent();
        // An entry requires an initialized record; the 0 returned otherwise makes the matching
        // methodEnd do nothing.
        if (bound == null || data == null || !data.isInitialized()) {
            return 0;
        }
        return bound.methodStart(0, hotspotIndex, data);
    }

    /** At a hotspot method's exit, with what its entry returned. */
    public static void methodEnd(int started, int hotspotIndex) {
        IHotspotInterceptor bound = interceptor;
        BootHotspotData data = BootHotspotData.getCurrent();
        if (started == 0 || bound == null || data == null) {
            return;
        }
        // The negated index goes as the first argument: index 7 gives methodEnd(-7, 7, data).
        bound.methodEnd(-hotspotIndex, hotspotIndex, data);
    }
}
