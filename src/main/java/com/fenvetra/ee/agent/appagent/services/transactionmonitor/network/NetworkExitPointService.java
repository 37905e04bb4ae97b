/*
 * Joins the network exit point's lifecycle to the socket rules and to the monitor's network
 * reporter. init and start call the superclass first and then the shared rule applier. Both start
 * and every setEnabled push the current switch to the reporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * The NETWORK exit-point type (FullAppKernel.registerTransactionPoints): initialised and started as the other exit
 * points, it hands on to the socket rules ({@link SocketRuleApplier}, which binds the socket interceptors when the
 * node's configuration switches socket monitoring on), and its switch is the monitor's network reporter's: the
 * socket interceptors record calls only while it is on.
 */
public class NetworkExitPointService extends AbstractToggleableService {

    /**
     * The applier is one shared instance, so every service object drives the same rules.
     */
    private final SocketRuleApplier rules = SocketRuleApplier.getInstance();

    @Override
    public void init(ConfigData configData, IConfigManager configManager) {
        super.init(configData, configManager);
        rules.init(configData, configManager);
    }

    @Override
    public void start(InstrumentationContext instrumentationContext, SnapshotManager snapshotManager) {
        super.start(instrumentationContext, snapshotManager);
        rules.start(instrumentationContext, snapshotManager);
        // Pushed on start as well as in setEnabled, because a switch set while no monitor existed
        // never reached the reporter.
        switchReporter(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchReporter(enabled);
    }

    private static void switchReporter(boolean enabled) {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        // With no monitor yet the switch is dropped here; start pushes it again.
        if (monitor != null) {
            monitor.getNetworkReporter().setEnabled(enabled);
        }
    }

    @Override
    protected String getName() {
        return getClass().getSimpleName();
    }
}
