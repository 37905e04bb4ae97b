/*
 * Looks up the instrumented site by its id, then passes each POJO gatherer configuration bound
 * there to the collector. Each gatherer receives the call's object, names, arguments, throwable
 * and return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * Applies the POJO data gatherers bound at an instrumented site ({@link ExitPointRegistration} handles, see
 * {@link PojoTransactionService}) to one call of it, storing the gathered values in a collector.
 */
final class InvocationRecorder {

    private InvocationRecorder() {
    }

    static void record(InvocationDataCollector collector, Object invokedObject, String className, String methodName,
                       Object[] args, Throwable thrown, Object returnValue, int siteId) {
        InstrumentationEntry entry = PojoTransactionService.getBciEntryById(siteId);
        // An unknown site id gathers nothing instead of failing the application's call.
        if (entry == null) {
            return;
        }
        for (InterceptorBinding binding : entry.getBindings()) {
            // Handles of other interceptors on the same site are skipped, and every matching
            // gatherer runs in binding order.
            if (binding.getHandle() instanceof ExitPointRegistration) {
                collector.gatherPojoData(((ExitPointRegistration) binding.getHandle()).getConfig(), invokedObject, className,
                        methodName, args, thrown, returnValue);
            }
        }
    }
}
