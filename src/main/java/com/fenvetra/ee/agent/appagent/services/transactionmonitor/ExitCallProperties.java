/*
 * Per-exit bookkeeping shared across threads. A process-wide sequence gives each instance a unique
 * id. addCount adds calls atomically and moves the last-used time, and the manager uses
 * getIdleTime together with isRemovable to decide when an idle entry goes. The enabled state is
 * read from the configuration channel afresh on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.Clock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the agent keeps of one exit of the transactions (by the transaction's exit key): its type and identity, how
 * often it was used and when last. {@link TransactionConfigManager} drops entries that stay idle.
 */
public class ExitCallProperties {

    private static final AtomicLong ids = new AtomicLong();

    /**
     * Drawn at construction from the static counter, so ids start at 1 and rise in creation order.
     */
    private final long id = ids.incrementAndGet();
    private final TransactionExitPointType exitType;
    private final ExitCallIdentity identity;
    private final IConfigurationChannel configChannel;
    private final AtomicInteger count = new AtomicInteger();
    /**
     * Set at construction, so an entry that is never used counts its idle time from when it was
     * created.
     */
    private volatile long lastUsed = Clock.now();
    private volatile int priority;

    public ExitCallProperties(TransactionExitPointType exitType, ExitCallIdentity identity, IConfigurationChannel configChannel) {
        this.exitType = exitType;
        this.identity = identity;
        this.configChannel = configChannel;
    }

    public long getId() {
        return id;
    }

    /** Correlation through this exit is on while the agent is initialized and enabled. */
    public boolean isEnabled() {
        // A null channel counts as enabled.
        return configChannel == null || configChannel.isInitializedAndAgentEnabled();
    }

    /** The exit leads to a resolved downstream node, so its transactions continue a node chain. */
    public boolean isChained() {
        return identity != null && identity.isResolved();
    }

    public void addCount(int calls) {
        count.addAndGet(calls);
        // For example, addCount(3) on a count of 5 gives 8 and brings the idle time back to about
        // 0.
        lastUsed = Clock.now();
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Milliseconds since the exit was last used. */
    public long getIdleTime() {
        return Clock.now() - lastUsed;
    }

    /** An entry given a priority is kept even when idle. */
    public boolean isRemovable() {
        // Zero or a negative priority leaves the entry removable, while any positive priority
        // keeps it.
        return priority <= 0;
    }

    public String getDescription() {
        return exitType + " " + identity + " (" + count.get() + " calls)";
    }

    @Override
    public String toString() {
        return id + ": " + getDescription();
    }
}
