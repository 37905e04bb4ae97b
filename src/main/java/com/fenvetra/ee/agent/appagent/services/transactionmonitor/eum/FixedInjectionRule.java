/*
 * Wraps a controller injection rule so its binding can carry it as a handle; the interceptors only
 * ask whether it is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;

/** The controller's injection rule, carried by its binding to the injection interceptors (EUMRuleManager). */
public class FixedInjectionRule implements InterceptorHandle {

    private final EUMInjectionRule rule;

    public FixedInjectionRule(EUMInjectionRule rule) {
        this.rule = rule;
    }

    public boolean isEnabled() {
        // Delegates on every call rather than copying the flag once.
        return rule.isEnabled();
    }
}
