/*
 * An immutable pair of settings built for each custom correlation point. It holds the gatherer
 * configuration that finds the value in the call, and a nested correlation config that says how
 * that value is taken. Both references are stored exactly as passed, with no null check.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The settings a custom correlation point carries to its interceptor ({@link CustomCorrelationInterceptor}, through a
 * {@link TransactionHandleHolder}): the data gatherer that reads the correlation from the call, and how the value it
 * reads is taken.
 */
public class TrackedMethodContext {

    private final MethodInvocationDataGathererConfig gathererConfig;
    private final CorrelationConfig correlationConfig;

    /**
     * References are kept as passed, so correlation points built with the same gatherer config
     * share that object.
     */
    public TrackedMethodContext(MethodInvocationDataGathererConfig gathererConfig, CorrelationConfig correlationConfig) {
        this.gathererConfig = gathererConfig;
        this.correlationConfig = correlationConfig;
    }

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return gathererConfig;
    }

    public CorrelationConfig getCorrelationConfig() {
        return correlationConfig;
    }

    /**
     * How a read correlation is taken: the class name the gathered object must have (none: any), and whether the
     * correlation is assigned to the thread's context, for its next entry point to continue, rather than continued at
     * once.
     */
    public static class CorrelationConfig {

        private final String customName;
        private final boolean assignToContext;

        /**
         * Stores both values unchanged; nothing here interprets an empty or null name.
         */
        public CorrelationConfig(String customName, boolean assignToContext) {
            this.customName = customName;
            this.assignToContext = assignToContext;
        }

        public String getCustomName() {
            return customName;
        }

        public boolean isAssignToContext() {
            return assignToContext;
        }
    }
}
