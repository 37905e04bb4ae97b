/*
 * A mutable record of one continued exit call. The constructor fixes the correlation id and its
 * hash. Setters then fill in the transaction name, exit points, call chain, snapshot data and
 * flags as the correlation data is read. createContext later binds the method invocation that runs
 * under the context. Because createContext returns the same instance, the stored entry-point data
 * and the TransactionContext2 handed back are one object. Only completed is volatile; the other
 * fields carry no cross-thread visibility guarantee.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StandardMonitorStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An exit call continued on a thread that has no transaction of its own (the receiving end of a correlated call,
 * or a thread an exit call was handed to): the frame its own exit calls are reported into, with the correlation
 * data that came with it. It is kept on the thread as entry-point data too.
 */
public class ExitCallContext extends StandardMonitorStrategy implements TransactionContext2 {

    private final String correlationId;
    /**
     * Computed once from correlationId.hashCode(). A null id gives 0, so crc alone cannot tell a
     * null id apart from an id whose hash happens to be 0.
     */
    private final int crc;
    /**
     * Both lists start as the shared immutable empty list, so their getters never return null.
     */
    private List<ExitPointDescriptor> exitPoints = Collections.emptyList();
    private List<ExitPointDescriptor> callChain = Collections.emptyList();
    private String transactionName;
    private String dnCookieId;
    private String cisePolicyName;
    private String snapshotTime;
    private boolean diagnosticMode;
    private boolean snapshotTriggered;
    private boolean monitoringDisabled;
    private boolean detailCaptureEnabled;
    /**
     * volatile so that a completion set on one thread is visible to another thread calling
     * isCompleted.
     */
    private volatile boolean completed;
    /**
     * Set only by createContext, and never reset to false afterwards.
     */
    private boolean bound;
    private SnapshotExitCall snapshotExitCall;
    private TransactionData transactionData;
    private MethodExecutionEnvironment executionEnvironment;

    public ExitCallContext(String correlationId) {
        this.correlationId = correlationId;
        this.crc = correlationId != null ? correlationId.hashCode() : 0;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    /** A checksum of the correlation the context came from, for log lines and duplicate checks. */
    public int getCrc() {
        return crc;
    }

    public List<ExitPointDescriptor> getExitPoints() {
        return exitPoints;
    }

    public void setExitPoints(List<ExitPointDescriptor> exitPoints) {
        // Copies the given list, so the caller's later changes do not reach this context. null
        // resets the field to the empty list.
        this.exitPoints = exitPoints != null ? new ArrayList<ExitPointDescriptor>(exitPoints)
                : Collections.<ExitPointDescriptor>emptyList();
    }

    public List<ExitPointDescriptor> getCallChain() {
        return callChain;
    }

    public void setCallChain(List<ExitPointDescriptor> callChain) {
        // Unlike setExitPoints, this keeps the caller's list itself, so changes the caller makes
        // afterwards show through getCallChain.
        this.callChain = callChain != null ? callChain : Collections.<ExitPointDescriptor>emptyList();
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public String getDnCookieId() {
        return dnCookieId;
    }

    public void setDnCookieId(String dnCookieId) {
        this.dnCookieId = dnCookieId;
    }

    public String getCisePolicyName() {
        return cisePolicyName;
    }

    public void setCisePolicyName(String cisePolicyName) {
        this.cisePolicyName = cisePolicyName;
    }

    public String getSnapshotTime() {
        return snapshotTime;
    }

    public void setSnapshotTime(String snapshotTime) {
        this.snapshotTime = snapshotTime;
    }

    public boolean isDiagnosticMode() {
        return diagnosticMode;
    }

    public void setDiagnosticMode(boolean diagnosticMode) {
        this.diagnosticMode = diagnosticMode;
    }

    public boolean isSnapshotTriggered() {
        return snapshotTriggered;
    }

    public void setSnapshotTriggered(boolean snapshotTriggered) {
        this.snapshotTriggered = snapshotTriggered;
    }

    public boolean isMonitoringDisabled() {
        return monitoringDisabled;
    }

    public void setMonitoringDisabled(boolean monitoringDisabled) {
        this.monitoringDisabled = monitoringDisabled;
    }

    public boolean isDetailCaptureEnabled() {
        return detailCaptureEnabled;
    }

    public void setDetailCaptureEnabled(boolean detailCaptureEnabled) {
        this.detailCaptureEnabled = detailCaptureEnabled;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public SnapshotExitCall getSnapshotExitCall() {
        return snapshotExitCall;
    }

    public void setSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        this.snapshotExitCall = snapshotExitCall;
    }

    public TransactionData getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }

    /** Records the invocation that continues this exit call on the thread; it is bound to the context. */
    public TransactionContext2 createContext(Object invoked, String className, String methodName, Object[] args) {
        // Each call replaces any earlier environment.
        this.executionEnvironment = new MethodExecutionEnvironment(invoked, className, methodName, args);
        this.bound = true;
        // Returns this instance, so what the caller keeps as its TransactionContext2 is the very
        // object stored on the thread.
        return this;
    }

    public MethodExecutionEnvironment getExecutionEnvironment() {
        return executionEnvironment;
    }

    public boolean isBound() {
        return bound;
    }

    @Override
    public String toString() {
        // For example, correlation abc and transaction Checkout give
        // ExitCallContext[abc,Checkout]. getSimpleName reports a subclass under its own name.
        return getClass().getSimpleName() + '[' + correlationId + ',' + transactionName + ']';
    }
}
