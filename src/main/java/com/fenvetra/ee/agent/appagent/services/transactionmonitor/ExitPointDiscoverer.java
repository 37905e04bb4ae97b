/*
 * Defines the lifecycle that each exit-point handler follows. init hands it the agent's
 * configuration, configure hands it the rules of its type, and start installs its interceptor
 * bindings through the instrumentation engine. Beyond that the caller can reset the handler or
 * read and flip its enabled switch.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;

/**
 * The handler of one exit-point type (JDBC, HTTP, JMS, RMI, ...) or of a named custom exit point, as the kernel's
 * registerTransactionPoints creates it: initialised, configured with the backend discovery rules of its type, then
 * started with the instrumentation engine, when it installs its interceptor bindings. It can be switched off.
 */
public interface ExitPointDiscoverer {

    /**
     * Receives the agent's configuration data and its manager before any discovery rules arrive.
     */
    void init(ConfigData configData, IConfigManager configManager);

    /** The controller's backend discovery rules of the handler's type; {@code dump}: a rule of the type has discovery on. */
    void configure(TransactionMonitorConfig config, boolean dump);

    void start(InstrumentationContext instrumentationContext, SnapshotManager snapshotManager);

    void reset();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
