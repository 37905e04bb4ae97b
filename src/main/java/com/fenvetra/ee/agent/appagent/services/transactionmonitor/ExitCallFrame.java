/*
 * One interface over the state of both transactions and caller trace entries. It holds the frame's
 * current record and a separate held exit call, the reported and pending snapshot calls with their
 * limit and reporting flags, and the frame's error state. It also holds the statistics records and
 * metrics row read when the frame is reported. The two constants give logged-error rules a way to
 * tell an entry frame from a caller frame.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExtraField;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerErrorRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

/**
 * A call frame: the part of a running transaction (or of a pending caller trace entry) that holds the exit call
 * being timed, the exit calls reported into it, the errors logged inside it and the records sent to the statistics.
 */
public interface ExitCallFrame extends ExtraFieldsHolder {

    /** Frame type handed to logged-error rules: an entry frame (a transaction). */
    int ENTRY_FRAME = 0;
    /** Frame type handed to logged-error rules: a caller trace entry that has no transaction yet. */
    int CALLER_FRAME = 1;

    /**
     * The record and the held exit call are separate slots. Holding a call between its start and
     * end callbacks therefore leaves the frame's own record in place.
     */
    TransactionRecord getRecord();

    void setRecord(TransactionRecord record);

    // An exit call the frame holds between two callbacks of a backend that reports a call's start and its
    // end separately (the MongoDB command listener's started and succeeded/failed events)
    TransactionRecord getHeldExitCall();

    void setHeldExitCall(TransactionRecord exitCall);

    /** The next exit-call sequence number of this frame. */
    int getSequence();

    int getType();

    boolean isNested();

    boolean isSnapshotLimitReached();

    boolean isStateCaptureDisabled();

    void addCall(SnapshotExitCall call);

    boolean isCallAdded();

    List<SnapshotExitCall> getCalls();

    List<SnapshotExitCall> getPendingCalls();

    SnapshotExitCall createSnapshotCall(boolean pending);

    SnapshotExitCall takeCall(boolean create);

    void markReported();

    void clear();

    void setError(ErrorRecord error);

    /**
     * Unlike setError, this takes a logged-error rule and returns the resulting error to the
     * caller.
     */
    ErrorRecord recordError(LoggerErrorRule rule);

    /**
     * Gets the entry transaction together with the failed flag, so the error status can be updated
     * against that transaction.
     */
    void updateErrorStatus(boolean failed, TransactionContext5 entry);

    /** The statistics record of this frame, in the form {@code TransactionStatsReporter.submit} takes. */
    Object[] getMetrics();

    void addRecords(List<Record> records);

    List<Record> getRecords();

    /** An info point was hit inside this frame; it took durationMs. */
    void addInfoPoint(String snapshotId, int durationMs);
}
