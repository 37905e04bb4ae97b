/*
 * Its only constant is what callers put in addSnapshotData's scope set.
 */
package com.appdynamics.apm.appagent.api;

/**
 * Where data that custom code adds to the current transaction goes.
 */
public enum DataScope {
    SNAPSHOTS
}
