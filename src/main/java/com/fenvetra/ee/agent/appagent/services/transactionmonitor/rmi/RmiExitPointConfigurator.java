/*
 * Toggleable service that wires the RMI transaction detector into the agent lifecycle. init hands
 * the configuration to the detector, and start gives it the instrumentation and snapshot contexts
 * and then activates it. configure turns the controller's backend discovery rules into RMI rules
 * and passes them to RMIExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;

import java.util.ArrayList;
import java.util.List;

public class RmiExitPointConfigurator extends AbstractToggleableService {

    private static final String name = charArrayToString("".toCharArray()); //$NON-NLS-1$

    /** The RMI rule sets (exit points, correlation, server-side entries), started with this service. */
    private final TransactionMonitorListener detector = new RmiTransactionDetector();

    @Override
    public void init(ConfigData configData, IConfigManager configManager) {
        // The detector receives configuration before start sets its context and activates it.
        detector.applyConfig(configData, configManager);
    }

    @Override
    public void start(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext) {
        // The two trailing context arguments are passed as null.
        detector.setContext(instrumentationContext, snapshotContext, null, null);
        detector.activate();
    }

    @Override
    public void configure(TransactionMonitorConfig newConfig, boolean active) {
    	// A nonzero AgentFlags.stopAfterFirstRule keeps at most the first rule; with three
    	// incoming rules only one is kept.
    	boolean throwBci = AgentFlags.stopAfterFirstRule;
        // Capacity matches the incoming rule count, the largest size the list can reach.
        List<BackendDiscoveryRule> newRules = new ArrayList<BackendDiscoveryRule>(newConfig.getBackendDiscoveryRules().size());
        for (BackendDiscoveryRule rule : newConfig.getBackendDiscoveryRules()) {
        	// always add all attributes to the rule
            rule.applyPropertyMapping(ControllerConstants.RMI_KEY, ExitCallDefinitions.rmiProperties);
            newRules.add(rule);
            if (throwBci)
            	break;
        }

        // The rule list and the active flag are passed together to RMIExitCall; an empty
        // configuration still passes an empty list.
        RMIExitCall.applyRules(newRules, active);
    }

    @Override
    protected String getName() {
        return name;
    }

    // XOR-decodes a string constant
    private static String charArrayToString(char[] chars) {
        // Unlike the other RMI classes, the name skips any single-character step; keys cycle 0x7e,
        // 0x75, 0x2f, 0x47, 0x28 by index mod 5.
        for (int i = 0, j = chars.length; i < j; i++) {
            chars[i] ^= (i % 5 == 0 ? 0x7e :
                    (i % 5 == 1 ? 0x75 :
                            (i % 5 == 2 ? 0x2f :
                                    (i % 5 == 3 ? 0x47 : 0x28))));
        }
        return new String(chars).intern();
    }
}
