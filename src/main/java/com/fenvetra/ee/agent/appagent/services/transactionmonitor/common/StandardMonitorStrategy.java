/*
 * Holds the per-frame state for timing exit calls: the current TransactionRecord and a single
 * current snapshot call. It also keeps lists of reported calls, pending calls, finished records
 * awaiting the statistics reporter, logged errors, records and extra fields. A snapshot call goes
 * from createSnapshotCall into either pendingCalls or currentCall, and takeCall moves the current
 * one into calls. Calling setRecord with null retires a timed record into finishedRecords, which
 * getMetrics drains. Methods touching the lists are synchronized on the frame; the single flags
 * and counters are not.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerErrorRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;

/**
 * The call frame shared by a running transaction ({@link ChildTransaction}) and a pending caller trace entry
 * ({@link TransactionContext}): the thread it runs on, the exit call being timed, the exit calls reported into
 * it and the records it hands to the statistics reporter.
 */
public class StandardMonitorStrategy implements ExitCallFrame {

    /**
     * The given thread, or the creating thread for the no-argument constructor; fixed for the
     * frame's life.
     */
    private final Thread thread;
    private TransactionRecord record;
    private TransactionRecord heldExitCall; // backends5
    private int sequence;
    private final List<SnapshotExitCall> calls = new ArrayList<SnapshotExitCall>();
    private final List<SnapshotExitCall> pendingCalls = new ArrayList<SnapshotExitCall>();
    private final List<TransactionRecord> finishedRecords = new ArrayList<TransactionRecord>();
    private final List<Record> records = new ArrayList<Record>();
    private final List<ExtraField> extraFields = new ArrayList<ExtraField>();
    private SnapshotExitCall currentCall;
    private boolean callAdded;
    private boolean reported;
    private ErrorRecord error;
    private final List<ErrorRecord> loggedErrors = new ArrayList<ErrorRecord>();
    private boolean failed;
    private int nesting;
    private boolean stateCaptureDisabled;
    /**
     * The plain data frame that a transaction or a caller trace entry keeps its records and extra fields in
     * (the subclasses hand these on to it); a plain frame is its own.
     */
    protected final ExitCallFrame exitCallFrame;

    public StandardMonitorStrategy(Thread thread) {
        this.thread = thread;
        // A plain frame points at itself, and a subclass gets a separate plain frame on the same
        // thread. The inner call sees the exact class StandardMonitorStrategy and points at
        // itself, which ends the recursion.
        this.exitCallFrame = getClass() == StandardMonitorStrategy.class ? this : new StandardMonitorStrategy(thread);
    }

    public StandardMonitorStrategy() {
        this(Thread.currentThread());
    }

    public Thread getThread() {
        return thread;
    }

    // The exit call held between a backend's start and end callbacks (ExitCallFrame)
    public TransactionRecord getHeldExitCall() {
        return heldExitCall;
    }

    public void setHeldExitCall(TransactionRecord exitCall) {
        this.heldExitCall = exitCall;
    }

    public TransactionRecord getRecord() {
        return record;
    }

    public void setRecord(TransactionRecord record) {
        // Only a record with a positive duration is kept for the reporter when cleared; a
        // zero-duration one is dropped. A new non-null record resets callAdded and reported, while
        // null leaves them as they were.
        if (record == null && this.record != null && this.record.getDuration() > 0) {
            finishedRecords.add(this.record);
        }
        this.record = record;
        if (record != null) {
            callAdded = false;
            reported = false;
        }
    }

    public synchronized int getSequence() {
        // Pre-increment, so the first call returns 1 and the next 2; synchronized so two threads
        // never get the same number.
        return ++sequence;
    }

    public int getType() {
        // Decided by runtime type, so any TransactionContext5 counts as an entry frame.
        return this instanceof TransactionContext5 ? ENTRY_FRAME : CALLER_FRAME;
    }

    public boolean isNested() {
        return nesting > 0;
    }

    public void enterNested() {
        nesting++;
    }

    public void exitNested() {
        // Never goes below zero, so an extra exitNested is ignored.
        if (nesting > 0) {
            nesting--;
        }
    }

    public boolean isSnapshotLimitReached() {
        // Reported and pending calls count together against SnapshotService's limit; the current
        // call is not counted.
        return calls.size() + pendingCalls.size() >= SnapshotService.exitCallLimit;
    }

    public boolean isStateCaptureDisabled() {
        return stateCaptureDisabled;
    }

    public void setStateCaptureDisabled(boolean stateCaptureDisabled) {
        this.stateCaptureDisabled = stateCaptureDisabled;
    }

    public synchronized void addCall(SnapshotExitCall call) {
        if (call == null) {
            return;
        }
        calls.add(call);
        callAdded = true;
    }

    public boolean isCallAdded() {
        return callAdded;
    }

    public synchronized List<SnapshotExitCall> getCalls() {
        // Returns a copy, so callers can iterate while other threads add.
        return new ArrayList<SnapshotExitCall>(calls);
    }

    public synchronized List<SnapshotExitCall> getPendingCalls() {
        return new ArrayList<SnapshotExitCall>(pendingCalls);
    }

    /** Removes and returns the pending calls. */
    public synchronized List<SnapshotExitCall> takePendingCalls() {
        List<SnapshotExitCall> taken = new ArrayList<SnapshotExitCall>(pendingCalls);
        pendingCalls.clear();
        return taken;
    }

    /**
     * Creates the snapshot record of the exit call being timed. A pending call is kept until the frame
     * reports it (a caller trace entry has no snapshot yet); otherwise it becomes the current call.
     */
    public synchronized SnapshotExitCall createSnapshotCall(boolean pending) {
        SnapshotExitCall call = new SnapshotExitCall();
        if (record != null) {
            call.setTimeTakenInMillis(record.getDuration());
            call.setType(record.getExitPointType());
        }
        if (pending) {
            pendingCalls.add(call);
        } else {
            currentCall = call;
        }
        return call;
    }

    /** Hands over the current snapshot call, creating it when asked to and none is there. */
    public synchronized SnapshotExitCall takeCall(boolean create) {
        // An existing current call is used even when create is false. It is always moved into
        // calls and the slot emptied, so each call is handed over once.
        SnapshotExitCall call = currentCall;
        if (call == null && create) {
            call = createSnapshotCall(false);
        }
        currentCall = null;
        if (call != null) {
            calls.add(call);
            callAdded = true;
        }
        return call;
    }

    public void markReported() {
        reported = true;
    }

    public boolean isReported() {
        return reported;
    }

    /**
     * Leaves failed, logged errors, calls, records and the sequence untouched; nothing in this
     * class ever resets failed once set.
     */
    public synchronized void clear() {
        currentCall = null;
        callAdded = false;
        reported = false;
        error = null;
    }

    public void setError(ErrorRecord error) {
        // A null error is ignored, so it neither clears the stored error nor marks failure.
        if (error != null) {
            this.error = error;
            failed = true;
        }
    }

    public ErrorRecord getError() {
        return error;
    }

    /** Records an error a logger reported inside this frame. */
    public synchronized ErrorRecord recordError(LoggerErrorRule rule) {
        // The LoggerErrorRule itself is stored and returned as the ErrorRecord.
        loggedErrors.add(rule);
        failed = true;
        return rule;
    }

    public synchronized List<ErrorRecord> getLoggedErrors() {
        return new ArrayList<ErrorRecord>(loggedErrors);
    }

    /** An exit call that failed marks the frame failed; the entry it belongs to is marked as well. */
    public void updateErrorStatus(boolean failed, TransactionContext5 entry) {
        if (!failed) {
            return;
        }
        this.failed = true;
        // Skips the entry when it is this frame, and passes null as its entry so the mark travels
        // one level and cannot loop back.
        if (entry != null && entry != this) {
            entry.updateErrorStatus(true, null);
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public synchronized Object[] getMetrics() {
        // Drains the finished records, so each is returned once; the array holds the reporter's
        // map key, the list and four null slots.
        List<TransactionRecord> trList = new ArrayList<TransactionRecord>(finishedRecords);
        finishedRecords.clear();
        return new Object[]{TransactionStatsReporter.mapKey, trList, null, null, null, null};
    }

    public synchronized void addRecords(List<Record> records) {
        this.records.addAll(records);
    }

    public synchronized List<Record> getRecords() {
        return new ArrayList<Record>(records);
    }

    public synchronized void addExtraFields(List<ExtraField> fields) {
        extraFields.addAll(fields);
    }

    /** The info point's hit goes to the snapshot as a named value, its time in milliseconds. */
    public synchronized void addInfoPoint(String snapshotId, int durationMs) {
        // Stored under the snapshot id with the duration as decimal text, so 250 becomes "250".
        extraFields.add(new ExtraField(snapshotId, String.valueOf(durationMs)));
    }

    public synchronized List<ExtraField> getExtraFields() {
        return new ArrayList<ExtraField>(extraFields);
    }
}
