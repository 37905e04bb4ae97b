/*
 * Starts at most one clock thread, which writes the time into the shared field about every
 * millisecond until interrupted; currentTimeMillis reads that field once the thread exists.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

/**
 * The coarse clock of the hotspot interceptors: once started, a daemon thread keeps
 * {@link BootHotspotData#currentTime} at the current time (ms), so that an interceptor reads a field, not the clock.
 */
public class HotspotConfig {

    private static Thread ticker;

    public static synchronized void initialize() {
        // Together with the synchronized method, this check makes repeated calls leave the first
        // thread running and start no other.
        if (ticker != null) {
            return;
        }
        ticker = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    BootHotspotData.currentTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "hotspot-clock");
        ticker.setDaemon(true);
        ticker.start();
        // Set here too so the field holds a current value when initialize returns, before the
        // thread's first tick.
        BootHotspotData.currentTime = System.currentTimeMillis();
    }

    /** The hotspot clock's time (ms); the real time until the clock is started. */
    public static long currentTimeMillis() {
        return ticker != null ? BootHotspotData.currentTime : System.currentTimeMillis();
    }
}
