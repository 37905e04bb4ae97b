/*
 * A single no-argument callback that implementers supply.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Told when a collection capture resumes after its old state was cleared (ObjectMemoryMonitor.resume).
 */
public interface ObjectMonitorAgentConfig {
    void onResume();
}
