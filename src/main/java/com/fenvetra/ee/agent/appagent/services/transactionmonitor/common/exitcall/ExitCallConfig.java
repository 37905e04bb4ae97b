/*
 * Immutable holder of one exit-point type's backend discovery settings. Its fields are set once in
 * a constructor and only read afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;

import java.util.List;

/**
 * The backend discovery configuration of an exit-point type: whether discovery is on, its rules, and whether they are
 * just the type's single default rule (then the default naming applies).
 */
public class ExitCallConfig {

    private final boolean enabled;
    private final List<BackendDiscoveryRule> rules;
    private final boolean defaultDefinition;

    /** No rules configured yet. */
    public ExitCallConfig() {
        // Discovery is off, there are no rules and the default flag is false; useDefaultNaming
        // therefore returns true for this instance.
        this(false, null, false);
    }

    public ExitCallConfig(boolean enabled, List<BackendDiscoveryRule> rules, boolean defaultDefinition) {
        this.enabled = enabled;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getRules.
        this.rules = rules;
        this.defaultDefinition = defaultDefinition;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The rules, or null when none were configured. */
    public List<BackendDiscoveryRule> getRules() {
        return rules;
    }

    public boolean isDefaultDefinition() {
        return defaultDefinition;
    }

    public boolean useDefaultNaming() {
        // Default naming applies when the rules are flagged as the default definition or when
        // there are no rules. For example, enabled=true with an empty list still returns true.
        return defaultDefinition || rules == null || rules.isEmpty();
    }
}
