/*
 * Subclasses supply onStart and stop. The base gives them a lookup from a woven call's id to its
 * instrumentation entry, which goes through the transaction monitor's service context to the
 * engine on every call. Each handler also owns one filter of entry-point signatures, which only
 * grows.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of a handler of the agent's own instrumentation failures: it is started and stopped with safety, finds
 * the instrumented site a failure was reported for in the transaction monitor's engine, and keeps the entry-point
 * signatures that the interceptors were taken off.
 */
abstract class SafetyHandler {

    private final EntryPointFilter entryPointFilter = new EntryPointFilter();

    public abstract void onStart();

    public abstract void stop();

    /** The engine the transaction monitor instruments with. */
    static IBciEngine getBciRegistry() {
        // The engine is looked up on every call rather than cached, so the service context current
        // at that moment decides the result. If the registered service is of another type, the
        // cast throws ClassCastException.
        return (IBciEngine) TransactionMonitorService3.getServiceContext().getService(IBciEngine.class);
    }

    /** The instrumented site that woven calls identify by this id (ordinal). */
    InstrumentationEntry getEntryPoint(int ordinal) {
        return getBciRegistry().getInterceptorRegistry().getInterceptor(ordinal);
    }

    EntryPointFilter getEntryPointFilter() {
        return entryPointFilter;
    }

    /** The signatures of the entry points that interceptors are kept off. */
    static final class EntryPointFilter {

        /**
         * A concurrent set, so updates from several threads need no lock, and duplicate signatures
         * collapse into one.
         */
        private final Set<String> signatures = ConcurrentHashMap.newKeySet();

        void update(List<String> entryPointSignatures) {
            // Signatures only accumulate, since nothing here removes one.
            signatures.addAll(entryPointSignatures);
        }
    }
}
