/*
 * Applies the controller's backend discovery rules to web-service exit calls whenever the
 * transaction monitor configuration changes. Each rule gets the web-service property mapping, and
 * the whole list is handed to the exit-call resolver together with the active flag. The service is
 * identified by the web-service exit point type's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

/**
 * The web-service exit point handler: the controller's web-service backend discovery rules, with the web-service
 * properties mapped, name the web-service exit calls ({@link BaseExitCallResolver}). The exit interceptors themselves
 * are bound by the web-service frameworks' installers ({@link WebServicesMonitor}).
 */
public class WebServicesConfigurator extends AbstractToggleableService {

    @Override
    public void configure(TransactionMonitorConfig config, boolean active) {
        // Sized to the config's rule count, since every rule is kept.
        List<BackendDiscoveryRule> rules = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
        for (BackendDiscoveryRule rule : config.getBackendDiscoveryRules()) {
            // The mapping is applied to the config's own rule objects, and the list below holds
            // those same references, not copies.
            rule.applyPropertyMapping(ControllerConstants.WEB_SERVICE_MAPPING, ExitCallDefinitions.webServiceProperties);
            rules.add(rule);
        }
        // The rules are handed over whether or not the service is active; the flag travels with
        // them.
        BaseExitCallResolver.applyRules(rules, active);
    }

    @Override
    protected String getName() {
        // Uses the enum constant's name, not a display label.
        return TransactionExitPointType.WEB_SERVICE.name();
    }
}
