/*
 * Extends the public demarcator API with lifecycle hooks, callbacks for configuration changes,
 * collected data and instrumentation events, active and completed counters, and access to the
 * per-thread and exit-call contexts. start and shutdown bracket the lifecycle, and the remaining
 * calls act on the calling thread's context or on a given exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEvent;

/**
 * The transaction demarcator: begins and ends transactions and external calls on behalf of the API and of the
 * tracked-method interceptors, in primary (request) or standard mode. Implemented by {@code common.NameRule}.
 */
public interface TransactionContext extends ITransactionDemarcator {

    /**
     * Receives both the new configuration and the manager it came from.
     */
    void onConfigChanged(ConfigData configData, IConfigManager configManager);

    void onDataCollected(ConfigChangeEvent configChangeEvent);

    void onBciEvent(BciEvent event);

    void start();

    void shutdown();

    int getActiveCount();

    int getCompletedCount();

    /** The calling thread's transaction context. */
    TransactionContext3 getCurrentContext();

    /** The exit-call context an earlier hand-off left for the given invocation, if any. */
    ExitCallContext getExitCallContext(Object invocationKey);

    /** Continues the exit call's transaction on the calling thread and returns the context it runs in. */
    ExitCallContext createContinuingExitCallContext(ExitCallContext exitCallContext);

    /**
     * Both removal methods take the throwable the thread ended with, if any, and report the
     * outcome as a boolean.
     */
    boolean removeCurrentThreadFromTransaction(Throwable throwable);

    boolean endContinuingTransactionAndRemoveCurrentThread(Throwable throwable);
}
