/*
 * Single-method callback for registering JDBC exit points; each implementation decides which
 * classes count as exit points.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * A part of the JDBC monitor that tells the snapshot service which JDBC classes are exit points, when the monitor
 * starts.
 */
public interface ConfigListener {

    void registerExitPoints();
}
