/*
 * Immutable pair. EntryOrdering sorts by the rule's priority and uses the id to break ties.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;

/**
 * A backend rule built from one of the controller's backend discovery configs, with that config's id.
 */
final class RuleEntry {
    private final long id;
    private final BackendCfg.BackendRule rule;

    RuleEntry(long id, BackendCfg.BackendRule rule) {
        this.id = id;
        this.rule = rule;
    }

    long getId() {
        return id;
    }

    BackendCfg.BackendRule getRule() {
        return rule;
    }
}
