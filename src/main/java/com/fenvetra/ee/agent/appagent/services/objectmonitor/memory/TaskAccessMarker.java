/*
 * Its only constructor is private, so callers can pass nothing but null for it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Marks the constructors of this package's tasks that their monitor calls (ReportTask, ExpiryTask).
 */
final class TaskAccessMarker {
    private TaskAccessMarker() {
    }
}
