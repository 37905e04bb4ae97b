/*
 * Holds the backend discovery rules as an unmodifiable snapshot in a volatile field. Each set
 * replaces the list as a whole, so readers never see a list half built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the exit-point handlers are configured with: the controller's backend discovery rules. */
public class TransactionMonitorConfig {

    /**
     * Empty until set, so the no-argument constructor gives a configuration with no rules.
     */
    private volatile List<BackendDiscoveryRule> backendDiscoveryRules = Collections.emptyList();

    public TransactionMonitorConfig() {
    }

    /** A handler's configuration: the backend discovery rules of its exit-point type, in their order. */
    public TransactionMonitorConfig(List<BackendDiscoveryRule> rules) {
        setBackendDiscoveryRules(rules);
    }

    public List<BackendDiscoveryRule> getBackendDiscoveryRules() {
        return backendDiscoveryRules;
    }

    public void setBackendDiscoveryRules(List<BackendDiscoveryRule> rules) {
        // A null list becomes empty; otherwise the rules are copied in their order, so the
        // caller's later changes do not reach this configuration.
        backendDiscoveryRules = rules == null ? Collections.<BackendDiscoveryRule>emptyList()
                : Collections.unmodifiableList(new ArrayList<BackendDiscoveryRule>(rules));
    }
}
