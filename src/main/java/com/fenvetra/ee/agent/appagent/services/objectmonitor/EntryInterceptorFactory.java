/*
 * Gives the object store a new ExitInterceptor as its scan operations, builds the controller with
 * a fresh cache registry over the instrumentation engine, and starts the controller's periodic
 * field read before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheInterceptorConfigurer;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ExitInterceptor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

/**
 * Builds the object monitor's controller (EntryInterceptor) over the object store, with the registry of custom
 * caches and the scan operations the store's memory scans use, and enables it.
 */
final class EntryInterceptorFactory {

    private EntryInterceptorFactory() {
    }

    static EntryInterceptor create(ObjectMemoryMonitor2 store, EnvironmentInfo scheduler, CommonServices events,
                                   InstrumentationContext engine, ServiceContext context) {
        // The operations are set before the controller exists, so the store has them before any
        // field read can add a record.
        store.setOperations(new ExitInterceptor());
        EntryInterceptor controller = new EntryInterceptor(store, scheduler, new CacheInterceptorConfigurer(engine),
                engine);
        // Always enabled here; ConfigDataListener later disables or re-enables the read on each
        // poll.
        controller.enable();
        return controller;
    }
}
