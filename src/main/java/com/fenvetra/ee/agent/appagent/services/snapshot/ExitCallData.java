/*
 * Keeps an ordered, duplicate-free list of one snapshot's exit calls, capped by the static
 * SnapshotService.exitCallLimit, which is read on every record. Calls that arrive past the cap are
 * dropped and set a truncation flag and a message, which isTruncated and getTruncationMessage
 * report. clear resets the list, the flag and the message together. The list methods lock on the
 * instance, while the two volatile fields are read without the lock.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The exit calls a snapshot records, up to SnapshotService.exitCallLimit: past the limit the record is truncated
 * and says so in the uploaded segment.
 */
public class ExitCallData {

    private final List<SnapshotExitCall> calls = new ArrayList<SnapshotExitCall>();
    private volatile boolean limitReached;
    private volatile String truncationMessage;

    public synchronized void record(SnapshotExitCall call) {
        // Null calls and calls equal to one already held are ignored before the limit test, so a
        // repeated call never marks the record truncated.
        if (call == null || calls.contains(call)) {
            return;
        }
        // Example: with a limit of 3 and three calls held, a fourth distinct call is dropped, the
        // flag is set and size stays 3.
        if (calls.size() >= SnapshotService.exitCallLimit) {
            setLimitReached(true);
            onLimitReached();
            return;
        }
        calls.add(call);
    }

    /** A call seen again while still running: it is recorded, with the seconds it has run so far. */
    public synchronized void update(SnapshotExitCall call, int elapsedSeconds) {
        // Raises the recorded time to at least elapsedSeconds in millis: at 2 seconds a call
        // showing 1500 ms becomes 2000, and one showing 2500 ms is left as is.
        if (call.getTimeTakenInMillis() < elapsedSeconds * 1000) {
            call.setTimeTakenInMillis(elapsedSeconds * 1000);
        }
        record(call);
    }

    /** Records the calls of a map of maps (by type, then by key). */
    public synchronized void recordAll(Map<String, Map<String, SnapshotExitCall>> callsByType) {
        for (Map<String, SnapshotExitCall> byKey : callsByType.values()) {
            for (SnapshotExitCall call : byKey.values()) {
                record(call);
            }
        }
    }

    public synchronized void clear() {
        calls.clear();
        limitReached = false;
        truncationMessage = null;
    }

    public void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }

    /** Notes why the record is truncated. */
    public void onLimitReached() {
        truncationMessage = "more than " + SnapshotService.exitCallLimit + " exit calls: the rest are not recorded";
    }

    public synchronized int size() {
        return calls.size();
    }

    public synchronized SnapshotExitCall[] getExitCalls() {
        // Returns a fresh array in recording order, so callers can iterate without holding the
        // lock.
        return calls.toArray(new SnapshotExitCall[calls.size()]);
    }

    public boolean isTruncated() {
        return limitReached;
    }

    public String getTruncationMessage() {
        return truncationMessage;
    }
}
