/*
 * Holds the state that travels with one asynchronous hand-off of a transaction, or that names a
 * transaction it is kept under. When built from a live transaction, the constructor copies its
 * business transaction, exit points, call chain, record and guid, so the snippet can still be read
 * after the originating thread moves on. The other constructors delegate to it with no transaction
 * and fill fields afterwards. Keys come from the guid when there is one and fall back to the
 * correlation string. Equality goes by name when one is set and by identity otherwise.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The snippet of a transaction that travels with an asynchronous hand-off (or names a transaction under its link):
 * the transaction it comes from, the exit path and call chain so far, the correlation string and what the
 * receiving side reports back (exit call info, snapshot exit call, processing time).
 */
public class ExitCallContext2 extends ExitCallContext implements TransactionKey {

    /** The snippet handed on when there is no transaction to continue. */
    public static final ExitCallContext2 EMPTY = new ExitCallContext2(null, null, false, null);
    /** Marks a hand-off that must not be continued. */
    public static final ExitCallContext2 NONE = new ExitCallContext2(null, null, false, null);

    /**
     * Null for snippets built without a live transaction; every getter that reads it
     * (getRequestId, getEndToEndId, getResponseId, isFlagged, getCallStack) has a fallback for
     * that case.
     */
    private final TransactionContext5 transaction;
    private final String guid;
    private boolean async;
    /**
     * Counter of the originating transaction; null in every constructor except the four-argument
     * one, and then getSequence returns 0.
     */
    private final SimpleCounter sequence;
    /**
     * Taken when the object is built, so EMPTY and NONE carry the time the class was initialised.
     */
    private final long startTime = Clock.now();
    private String name;
    private String detail;
    private BusinessTransaction2 businessTransaction;
    private ExitCallProperties exitCallProperties;
    private String parentId;
    /**
     * Never null: it starts empty, the constructor replaces it with a copy of the transaction's
     * exit points, and setExitPath turns null into an empty list.
     */
    private List<ExitPointDescriptor> exitPath = Collections.emptyList();
    private String correlationString;
    private boolean errorHandled;
    private ExitCallInfo exitCallInfo;
    private AsyncProcessingTimeCounter asyncProcessingTimeCounter;
    private TransactionMonitorAdapter monitorAdapter;
    private List<AsyncTransactionConfig> configs = Collections.emptyList();
    private String requestIdentifier;
    private ExitCallEntry exitCall;
    private Map<String, String> callAttributes;
    /**
     * -1 means unset; any value of 0 or more set through setTransactionId takes precedence over
     * the business transaction's id.
     */
    private long transactionId = -1L;

    /** A snippet filled in field by field (an asynchronous fork of a transaction the demarcator keeps). */
    public ExitCallContext2() {
        this(null, null, false, null);
    }

    /** The snippet a transaction joined by name is kept under by the demarcator. */
    public ExitCallContext2(TransactionContext5 transaction, boolean async, boolean errorHandled, String name) {
        // Delegating with a null guid and counter means getCallKey and getContinuationKey fall
        // back to the correlation string for this snippet.
        this(transaction, null, async, null);
        this.errorHandled = errorHandled;
        this.name = name;
    }

    public ExitCallContext2(TransactionContext5 transaction, String guid, boolean async, SimpleCounter sequence) {
        super(guid);
        this.transaction = transaction;
        this.guid = guid;
        this.async = async;
        this.sequence = sequence;
        if (transaction != null) {
            this.businessTransaction = transaction.getBusinessTransaction();
            // Copied into a new list, so exit points the transaction adds later do not appear in
            // this snippet's path.
            this.exitPath = new ArrayList<ExitPointDescriptor>(transaction.getExitPoints());
            setCallChain(transaction.getCallChain());
            setRecord(transaction.getRecord());
            // getOrigin returns this, and getRequestId falls back to it when there is no
            // transaction; setParentId can overwrite it.
            this.parentId = transaction.getGuid();
        }
    }

    /** A snippet built from an outgoing correlation header of a business transaction. */
    public ExitCallContext2(String correlationString, BusinessTransaction2 businessTransaction, TransactionRecord record) {
        // Marked async with no transaction, guid or counter, so its continuation key and call key
        // are the correlation string itself.
        this(null, null, true, null);
        this.correlationString = correlationString;
        this.businessTransaction = businessTransaction;
        setRecord(record);
    }

    public TransactionContext5 getTransaction() {
        return transaction;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return businessTransaction;
    }

    public String getGuid() {
        return guid;
    }

    /** The key a continuing thread resumes the transaction under. */
    public String getContinuationKey() {
        // Example: a null guid and correlation string c1 give c1; once there is a guid, the guid
        // is used.
        return guid != null ? guid : correlationString;
    }

    public long getTransactionId() {
        if (transactionId >= 0L) {
            return transactionId;
        }
        // Order of precedence: an explicit id of 0 or more, then the business transaction's id,
        // then 0. For the no-transaction case getConfigKey gives -1, not 0.
        return businessTransaction != null ? businessTransaction.getId() : 0L;
    }

    /** The id of the business transaction the snippet continues, when it carries no business transaction itself. */
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public long getCorrelationBtId() {
        return getTransactionId();
    }

    public String getRequestId() {
        return transaction != null ? transaction.getGuid() : parentId;
    }

    public int getSequence() {
        // Each call invokes incrementAndGet, so reading the sequence also advances the shared
        // counter; getCallKey calls this too.
        return sequence != null ? sequence.incrementAndGet() : 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public ExitCallProperties getExitCallProperties() {
        return exitCallProperties;
    }

    public void setExitCallProperties(ExitCallProperties exitCallProperties) {
        this.exitCallProperties = exitCallProperties;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<ExitPointDescriptor> getExitPath() {
        return exitPath;
    }

    public void setExitPath(List<ExitPointDescriptor> exitPath) {
        this.exitPath = exitPath != null ? exitPath : Collections.<ExitPointDescriptor>emptyList();
    }

    public String getCorrelationString() {
        return correlationString;
    }

    public void setCorrelationString(String correlationString) {
        this.correlationString = correlationString;
    }

    public String getCallKey() {
        // With a guid, appends the next sequence value, so guid abc and a counter returning 7 give
        // abc7, and each call yields a new key. Without a guid, returns the correlation string
        // unchanged, which may be null.
        return guid != null ? guid + getSequence() : correlationString;
    }

    public String getEndToEndId() {
        return transaction != null ? transaction.getEndToEndId() : null;
    }

    public String getResponseId() {
        return transaction != null ? transaction.getResponseId() : null;
    }

    public boolean isFlagged() {
        return transaction != null && transaction.isFlagged();
    }

    public boolean isErrorHandled() {
        return errorHandled;
    }

    public void setErrorHandled(boolean errorHandled) {
        this.errorHandled = errorHandled;
    }

    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public AsyncProcessingTimeCounter getAsyncProcessingTimeCounter() {
        return asyncProcessingTimeCounter;
    }

    public void setAsyncProcessingTimeCounter(AsyncProcessingTimeCounter asyncProcessingTimeCounter) {
        this.asyncProcessingTimeCounter = asyncProcessingTimeCounter;
    }

    public TransactionMonitorAdapter getMonitorAdapter() {
        return monitorAdapter;
    }

    public void setMonitorAdapter(TransactionMonitorAdapter monitorAdapter) {
        this.monitorAdapter = monitorAdapter;
    }

    /** The key the asynchronous-transaction configurations of this hand-off are looked up by. */
    public long getConfigKey() {
        // -1 when there is no business transaction, unlike the 0 that getTransactionId returns in
        // the same case.
        return businessTransaction != null ? businessTransaction.getId() : -1L;
    }

    public void setConfigs(java.util.Collection<AsyncTransactionConfig> configs) {
        // Copies the given collection, so later changes to the caller's collection do not reach
        // this snippet; null becomes an empty list.
        this.configs = configs != null ? new java.util.ArrayList<AsyncTransactionConfig>(configs)
                : Collections.<AsyncTransactionConfig>emptyList();
    }

    public AsyncTransactionConfig getAsyncTransactionConfig() {
        // Only the first configuration is used; null when none were set.
        return configs.isEmpty() ? null : configs.get(0);
    }

    public boolean isAsyncEnabled() {
        // Needs both the async flag and at least one configuration, so a snippet marked async
        // whose configs were never set is not async-enabled.
        return async && !configs.isEmpty();
    }

    public String getRequestIdentifier() {
        return requestIdentifier;
    }

    public void setRequestIdentifier(String requestIdentifier) {
        this.requestIdentifier = requestIdentifier;
    }

    public ExitCallEntry getExitCall() {
        return exitCall;
    }

    public void setExitCall(ExitCallEntry exitCall) {
        this.exitCall = exitCall;
    }

    public TransactionContext5 getParentContext() {
        return transaction;
    }

    public List getCallStack() {
        return transaction != null ? transaction.getCallStack() : Collections.emptyList();
    }

    public String getUpstreamContext() {
        return correlationString;
    }

    public String getTimeFrameId() {
        return guid;
    }

    public String getOrigin() {
        return parentId;
    }

    public Map<String, String> getCallAttributes() {
        return callAttributes;
    }

    public void setCallAttributes(Map<String, String> callAttributes) {
        this.callAttributes = callAttributes;
    }

    @Override
    public String toString() {
        // Example: a null guid and correlation string c1 render as ExitCallContext2[null,c1].
        return getClass().getSimpleName() + '[' + guid + ',' + correlationString + ']';
    }

    /** A snippet with a name is the same key as any transaction key of that name (see {@link TransactionHandle}). */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Unnamed snippets, including EMPTY and NONE, equal only themselves, in line with
        // hashCode's identity fallback; named ones compare the name alone and ignore guid and
        // correlation string.
        return name != null && o instanceof TransactionKey && name.equals(((TransactionKey) o).getName());
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a named snippet hashes by its name alone, and an unnamed
        // one by identity.
        return name != null ? name.hashCode() : System.identityHashCode(this);
    }

    // Whether the custom activity's binding appends its header to a value already there
    // (CustomActivityUtil.startCustomActivity).
    private boolean headerAppend;

    public void setHeaderAppend(boolean headerAppend) {
        this.headerAppend = headerAppend;
    }
}
