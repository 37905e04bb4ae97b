/*
 * Two fixed choices, handed out through GuidMonitorSettings.getClassLoaderStrategy.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * Which class loader finds the GUID tracker class: the calling thread's context loader, or the loader of the
 * object whose method is intercepted.
 */
public enum ClassLoaderStrategy {
    THREAD_CONTEXT_CLASS_LOADER, OBJECT_CLASS_LOADER
}
