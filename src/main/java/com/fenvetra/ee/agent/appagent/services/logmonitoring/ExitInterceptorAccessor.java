/*
 * Has no instances: its private constructor leaves only the type itself to be used.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * Marks the constructor of the level task that only {@link ExitInterceptor} calls.
 */
final class ExitInterceptorAccessor {
    private ExitInterceptorAccessor() {
    }
}
