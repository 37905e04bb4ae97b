/*
 * Decouples producers from upload: send only queues into the store and never checks readiness. The
 * scheduled run moves at most one batch to the dispatcher, and only when both the start flag and
 * the channel allow it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.util.javaspecific.Task;

import java.util.ArrayList;

/**
 * Hands the snapshots waiting in the hotspot service's store to the dispatcher: each run (every 10 s while
 * started, SnapshotManager2) takes a batch and submits them; while stopped, or while the agent is disabled, they
 * wait.
 */
public class SnapshotSenderChannel implements Task {

    /**
     * Caps one run: 120 waiting snapshots go out as 50, 50 and 20 over three runs.
     */
    private static final int BATCH = 50;

    private final IConfigurationChannel channel;
    private final SnapshotDispatcher dispatcher;
    private final SnapshotSink store;
    private volatile boolean started;

    public SnapshotSenderChannel(IConfigurationChannel channel, SnapshotDispatcher dispatcher, SnapshotSink store) {
        this.channel = channel;
        this.dispatcher = dispatcher;
        this.store = store;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isReady() {
        return started && channel.isInitializedAndAgentEnabled();
    }

    /** Queues a snapshot for the next run; false when the store is full. */
    public boolean send(Snapshot snapshot) {
        return store.add(snapshot);
    }

    public void run() {
        if (!isReady()) {
            // Returning before draining leaves every snapshot in the store for a later ready run.
            return;
        }
        ArrayList<Snapshot> batch = store.drain(BATCH);
        for (Snapshot snapshot : batch) {
            dispatcher.submitSnapshot(snapshot);
        }
    }
}
