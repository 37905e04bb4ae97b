/*
 * Names a rule and holds its match rule; with no setters, both are fixed once constructed, and the
 * no-arg form leaves them null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class ExcludeRule {

    private IMatchPointRule matchPointRule;
    private String name;

    public ExcludeRule() {
    }

    public ExcludeRule(String name, IMatchPointRule matchPointRule) {
        this.name = name;
        this.matchPointRule = matchPointRule;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public String getName() {
        return name;
    }
}
