package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;

import java.util.ArrayList;
import java.util.List;

public class RmiExitPointConfigurator extends AbstractToggleableService {

    private static final String name = charArrayToString("".toCharArray()); //$NON-NLS-1$

    @Override
    public void configure(TransactionMonitorConfig newConfig, boolean active) {
    	boolean throwBci = AgentFlags.stopAfterFirstRule;
        List<BackendDiscoveryRule> newRules = new ArrayList<BackendDiscoveryRule>(newConfig.getBackendDiscoveryRules().size());
        for (BackendDiscoveryRule rule : newConfig.getBackendDiscoveryRules()) {
        	// always add all attributes to the rule
            rule.applyPropertyMapping(ControllerConstants.RMI_KEY, ExitCallDefinitions.rmiProperties);
            newRules.add(rule);
            if (throwBci)
            	break;
        }

        RMIExitCall.applyRules(newRules, active);
    }

    @Override
    protected String getName() {
        return name;
    }

    // XOR-decodes a string constant
    private static String charArrayToString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            chars[i] ^= (i % 5 == 0 ? 0x7e :
                    (i % 5 == 1 ? 0x75 :
                            (i % 5 == 2 ? 0x2f :
                                    (i % 5 == 3 ? 0x47 : 0x28))));
        }
        return new String(chars).intern();
    }
}
