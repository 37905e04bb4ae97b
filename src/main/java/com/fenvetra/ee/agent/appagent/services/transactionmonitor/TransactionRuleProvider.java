/*
 * Lifecycle contract of a rule provider. Configuration comes in through init, with or without a
 * config manager, and the instrumentation context through start, with or without a snapshot
 * manager. The interface does not say which overload a caller picks, so an implementation has to
 * cope with either.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;

/**
 * A provider of instrumentation rules that its exit-point service hands on: initialised with the agent's
 * configuration, then started with the instrumentation engine, when it installs its bindings.
 */
public interface TransactionRuleProvider {

    void init(ConfigData configData);

    void init(ConfigData configData, IConfigManager configManager);

    void start(InstrumentationContext instrumentationContext, SnapshotManager snapshotManager);

    void start(InstrumentationContext instrumentationContext);
}
