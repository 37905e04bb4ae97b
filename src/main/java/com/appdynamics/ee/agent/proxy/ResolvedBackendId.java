/*
 * Registering the data in initialValue lists each thread exactly once, at its first get.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * Each thread's {@link ThreadHealthData}, made on the thread's first use and listed with the others for the reports.
 */
class ResolvedBackendId extends ThreadLocal<ThreadHealthData> {
    @Override
    @SuppressWarnings("unchecked")
    protected ThreadHealthData initialValue() {
        ThreadHealthData data = new ThreadHealthData();
        ProxyHealthMonitor.getThreadStates().add(data);
        return data;
    }
}
