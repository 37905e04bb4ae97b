/*
 * Decides whether another violation may be recorded by comparing a shared atomic count with
 * SafetyConfig's suppression limit. The limit is read fresh on each call, so a configuration
 * change applies at once.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's safety counters and the limit on the violations recorded: the suppression limit of SafetyConfig
 * (none while suppression is switched off).
 */
class SafetyState {

    private final Counters counters = new Counters();

    SafetyState(EnvironmentInfo scheduler) {
    }

    boolean isWithinLimit() {
        SafetyConfig config = SafetyConfig.getInstance();
        // With no limit this is always true. With a limit of 5, counts 0 to 4 pass and a count of
        // 5 fails.
        return !config.hasSuppressionLimit() || counters.getViolationCount().get() < config.getSuppressionLimit();
    }

    int getLimit() {
        return SafetyConfig.getInstance().getSuppressionLimit();
    }

    Counters getCounters() {
        return counters;
    }

    static final class Counters {

        private final AtomicInteger violationCount = new AtomicInteger();

        AtomicInteger getViolationCount() {
            return violationCount;
        }
    }
}
