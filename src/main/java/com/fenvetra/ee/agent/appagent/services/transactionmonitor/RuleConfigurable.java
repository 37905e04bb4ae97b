/*
 * Lifecycle contract for a binder driven by settings: the configuration is read first, the runtime
 * services are handed over next, and the rules are applied last.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;

/**
 * A part of an exit-point service that reads its settings, then binds its interceptors in the engine: the service
 * calls init with the service's configuration, start when the engine and the snapshot service are there, then
 * applyRules.
 */
public interface RuleConfigurable {

    void init(ConfigData config, IConfigManager configManager);

    void start(InstrumentationContext context, SnapshotManager snapshotManager);

    /**
     * Expects init and start to have run already; keeping that order is the caller's duty, because
     * nothing in this contract enforces it.
     */
    void applyRules();
}
