/*
 * Holds the three parts of a parsed rule file as they were handed in, for the code that builds
 * bindings to read through the getters; nothing here checks them or copies the arrays.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomRuleSet;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

/**
 * What one custom-activity rule file holds (see {@link ConfigFileReader}): the producer and consumer configurations,
 * the naming rules that find a consumer's correlation id, and the class filter of its bindings.
 */
class ConfigurationSet {

    private final ActivityProducerConsumerConfiguration[] configurations;
    private final CustomActivityNamingRule[] namingRules;
    private final CustomRuleSet ruleSet;

    ConfigurationSet(ActivityProducerConsumerConfiguration[] configurations, CustomActivityNamingRule[] namingRules,
                     CustomRuleSet ruleSet) {
        this.configurations = configurations;
        this.namingRules = namingRules;
        this.ruleSet = ruleSet;
    }

    /**
     * Returns the stored array itself, so a change made through it is seen by every other reader
     * of this set.
     */
    ActivityProducerConsumerConfiguration[] getConfigurations() {
        return configurations;
    }

    CustomActivityNamingRule[] getNamingRules() {
        return namingRules;
    }

    CustomRuleSet getRuleSet() {
        return ruleSet;
    }

    /**
     * Only the producer/consumer configurations decide emptiness: a set with naming rules or a
     * rule set but a null or zero-length configuration array still counts as empty.
     */
    boolean isEmpty() {
        return configurations == null || configurations.length == 0;
    }
}
