/*
 * Each accepted class name is checked against the engine's class rules and gets an exact-name rule
 * only when the registry says it needs one. The engine is reached through the configurator at
 * every call, not held here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRuleRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.function.Consumer;

/**
 * Told the class a custom-activity rule names exactly (MatchCriteria2.addClassMatchListener): a class that the
 * engine leaves out of instrumentation by default (a JDK or agent class, such as an executor) is brought back into
 * its scope, so that the rule can weave it.
 */
class ClassMatchListener implements Consumer<String> {

    private final TransactionMonitorConfigurator configurator;

    ClassMatchListener(TransactionMonitorConfigurator configurator) {
        this.configurator = configurator;
    }

    @Override
    public void accept(String className) {
        // The engine is fetched on every call through the configurator's static accessor, so the
        // listener always uses its current class rules.
        ClassRuleRegistry classRules = TransactionMonitorConfigurator.getBciEngine(configurator).getClassRules();
        // Without this check each report of the same class would add another identical rule.
        if (classRules.needsRuleFor(className)) {
            // EQUALS matching admits exactly this class name, not its subclasses or other classes
            // of its package.
            classRules.addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, className)));
        }
    }
}
