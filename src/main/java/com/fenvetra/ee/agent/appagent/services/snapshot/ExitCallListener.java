/*
 * Decides time-sampled snapshots per business transaction. A concurrent map keyed by the
 * transaction's id keeps the time at which its current interval began. The first request of a
 * transaction only starts that clock, and later requests get a snapshot once the configured
 * interval has passed. Configuration updates drop the ids that are no longer configured.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Time sampling: each business transaction takes a snapshot once every SnapshotConfig.sampleIntervalMillis,
 * while the agent is enabled.
 */
class ExitCallListener implements SnapshotListener {

    private final IConfigurationChannel channel;
    private final Map<Long, Long> lastSnapshot = new ConcurrentHashMap<Long, Long>();

    ExitCallListener(IConfigurationChannel channel, EnvironmentInfo scheduler) {
        this.channel = channel;
    }

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.TIME_SAMPLING;
    }

    public SnapshotSettings getDecision(TransactionContext5 transaction, long businessTransactionId) {
        // While the channel is not initialized or the agent is disabled, nothing is recorded, so
        // the clock starts only with the first enabled request.
        if (!channel.isInitializedAndAgentEnabled()) {
            return SnapshotSettings.defaults;
        }
        long now = System.currentTimeMillis();
        Long last = lastSnapshot.get(businessTransactionId);
        if (last == null) {
            lastSnapshot.put(businessTransactionId, now);
            return SnapshotSettings.defaults;
        }
        // replace succeeds only if the stored time is still last, so of several concurrent
        // requests past the interval just one wins. Example: with an interval of 10000 and the
        // clock started at 0, a request at 9999 gets the defaults, while one at 10000 gets a
        // snapshot and moves the stored time to 10000.
        if (now - last >= SnapshotConfig.sampleIntervalMillis && lastSnapshot.replace(businessTransactionId, last, now)) {
            return new SnapshotSettings(true, SnapshotPolicy.TIME_SAMPLING.name());
        }
        return SnapshotSettings.defaults;
    }

    /** Business transactions no longer configured stop being sampled. */
    public void updateConfigurations(BTConfigurations configurations) {
        // A dropped id starts over: its next request only restarts the clock.
        lastSnapshot.keySet().retainAll(configurations.getConfigurations().keySet());
    }
}
