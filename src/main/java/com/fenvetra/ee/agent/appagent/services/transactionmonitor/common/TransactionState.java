package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The outcome-related state of a transaction: its errors and the asynchronous work it accounts for. */
public class TransactionState {

    private final ErrorList errorInfo = new ErrorList();
    private AsyncProcessingTimeCounter asyncCounter;
    private ExitCallProperties exitCallProperties;

    public boolean hasErrorInfo() {
        return !errorInfo.isEmpty();
    }

    public ErrorList getErrorInfo() {
        return errorInfo;
    }

    public AsyncProcessingTimeCounter getAsyncCounter() {
        return asyncCounter;
    }

    public void setAsyncCounter(AsyncProcessingTimeCounter asyncCounter) {
        this.asyncCounter = asyncCounter;
    }

    public ExitCallProperties getExitCallProperties() {
        return exitCallProperties;
    }

    public void setExitCallProperties(ExitCallProperties exitCallProperties) {
        this.exitCallProperties = exitCallProperties;
    }

    /** The errors of a transaction, in the order they were seen; the first one names the outcome. */
    public static final class ErrorList {

        private final List<ErrorRecord> records = new ArrayList<ErrorRecord>(1);

        public synchronized void add(ErrorRecord record) {
            records.add(record);
        }

        public synchronized boolean contains(ErrorRecord record) {
            return records.contains(record);
        }

        public synchronized boolean isEmpty() {
            return records.isEmpty();
        }

        public synchronized Collection<ErrorRecord> getErrorRecords() {
            return new ArrayList<ErrorRecord>(records);
        }

        public synchronized String getName() {
            return records.isEmpty() ? null : records.get(0).getDetails();
        }
    }
}
