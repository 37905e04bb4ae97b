/*
 * Each method name goes with its parameter type array for a reflective lookup on the tracker
 * class; implementations supply all the values.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * What the GUID monitor calls: the tracker class, found by which class loader, and its begin and end methods.
 */
public interface GuidMonitorSettings {

    String getTrackerClassName();

    ClassLoaderStrategy getClassLoaderStrategy();

    String getBeginMethodName();

    Class<?>[] getBeginParamTypes();

    String getEndMethodName();

    Class<?>[] getEndParamTypes();

    String getTrackerArgument();
}
