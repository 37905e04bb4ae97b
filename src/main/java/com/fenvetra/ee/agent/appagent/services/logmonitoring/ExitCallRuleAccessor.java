/*
 * Has no instances: its private constructor leaves only the type itself to be used.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * Marks the constructor of the check task that only {@link ExitCallRule} calls.
 */
final class ExitCallRuleAccessor {
    private ExitCallRuleAccessor() {
    }
}
