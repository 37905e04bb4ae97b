package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * The object monitor's store of tracked objects, collections and custom caches (ObjectMemoryMonitor2).
 */
public interface ObjectMonitor {
}
