/*
 * Pairs a naming config with a match rule; both have setters, but only the match rule can be read
 * back here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class MatchCriteria {

    private DiscoveryNamingConfig namingConfig;
    private IMatchPointRule matchRule;

    public IMatchPointRule getMatchRule() {
        return matchRule;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    public void setMatchRule(IMatchPointRule matchRule) {
        this.matchRule = matchRule;
    }
}
