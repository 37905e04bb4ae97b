/*
 * Callers decide when collect runs; each call takes and records one picture.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * A monitor that, each time it is asked, collects a picture of the JVM (such as a thread dump) and writes it to its log.
 */
public interface LogMonitor {

    void collect();
}
