/*
 * Holds the collection monitor's global settings as static volatile fields, so a change made on
 * one thread is seen by the others. Named option values are kept in a per-instance map.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Options of the collection monitor: quiet mode (no notification when monitoring starts) and the primary and
 * secondary settings, set while it is not running; while it runs, options changed by property are kept by name
 * for its next start (MemoryMonitor.getOptions).
 */
public class MonitorOptions {

    public static volatile boolean quietMode;
    public static volatile int primarySetting = 500000;
    public static volatile int secondarySetting = 500000;

    /**
     * A ConcurrentHashMap: setOption replaces an earlier value of the same name and throws
     * NullPointerException for a null name or value.
     */
    private final Map<String, String> options = new ConcurrentHashMap<String, String>();

    public void setOption(String name, String value) {
        options.put(name, value);
    }

}
