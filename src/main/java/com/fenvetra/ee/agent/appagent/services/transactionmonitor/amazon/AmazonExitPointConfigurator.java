/*
 * On each configure call, applies the messaging property mapping to every backend discovery rule
 * of the configuration. The rules then go, with the clean flag, to the NullBackendInfoProvider
 * singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.controller.ControllerConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The named exit point of SNS publish calls, as the full kernel flavour registers it: it hands the controller's
 * discovery rules of its type, with the messaging properties, to the backend provider of those calls
 * (NullBackendInfoProvider), as AmazonTransactionConfigurator does for SQS. The AWS exit point binds the call.
 */
public class AmazonExitPointConfigurator extends AbstractToggleableService
{
    @Override
    public void configure(TransactionMonitorConfig config, boolean clean)
    {
        // Builds a new list sized to the rule count rather than passing on the configuration's own
        // list. The rule objects inside are the same ones the configuration holds.
        List<BackendDiscoveryRule> rules = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
        for (BackendDiscoveryRule rule : config.getBackendDiscoveryRules())
        {
            // Every rule gets the messaging-type mapping with the messaging properties before it
            // is handed on.
            rule.applyPropertyMapping(ControllerConstants.MESSAGING_TYPE, ExitCallDefinitions.messagingProperties);
            rules.add(rule);
        }
        // Goes to NullBackendInfoProvider's instance, which is a separate singleton from
        // DefaultBackendInfoProvider's. The clean flag is passed through unchanged.
        NullBackendInfoProvider.getInstance().configure(rules, clean);
    }

    @Override
    protected String getName()
    {
        // The simple class name serves as this service's name.
        return AmazonExitPointConfigurator.class.getSimpleName();
    }
}
