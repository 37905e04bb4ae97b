/*
 * Records, at construction, the origin data taken from a caller's correlation and the time the
 * call arrived; of these, only name, value and flag can change afterwards. The target side is not
 * stored. getTargetApplication, getTargetTier and getTransactionName ask the transaction monitor
 * each time they are called. Their answers therefore depend on the monitor's configuration channel
 * at that moment and on the calling thread's current transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.Clock;

/**
 * Where a transaction that entered from another application came from: the caller's application, business
 * transaction, node and transaction data id, the exit that reached this tier and whether the call was synchronous.
 */
public class CrossAppBreadCrumb {

    public enum CallType {
        SYNC, ASYNC
    }

    private final String originAppId;
    private final String originBtId;
    private final TransactionExitPointType exitPointType;
    private final String originNodeId;
    private final String componentId;
    private final CallType callType;
    private String name;
    private String value;
    /**
     * A plain marker with no meaning inside this class; it starts false.
     */
    private boolean flag;
    /**
     * Taken when the crumb is created, so it marks the crumb's creation time, not a time sent by
     * the caller.
     */
    private final long startTime = Clock.now();

    public CrossAppBreadCrumb(String originAppId, String originBtId, TransactionExitPointType exitPointType, String name,
                              String value, String originNodeId, String componentId, CallType callType) {
        this.originAppId = originAppId;
        this.originBtId = originBtId;
        this.exitPointType = exitPointType;
        this.name = name;
        this.value = value;
        this.originNodeId = originNodeId;
        this.componentId = componentId;
        this.callType = callType;
    }

    /** The originating business transaction's id. */
    public String getId() {
        return originBtId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The caller's transaction data id. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getCallerApplication() {
        return originAppId;
    }

    /** The caller's tier, as far as the header tells it: the caller's node. */
    public String getCallerTier() {
        return originNodeId;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public CallType getCallType() {
        return callType;
    }

    /** The application the call reached: this agent's. */
    public String getTargetApplication() {
        IConfigurationChannel channel = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel();
        // Null while the monitor has no configuration channel.
        return channel != null ? channel.getApplicationID() : null;
    }

    /** The tier the call reached: this agent's. */
    public String getTargetTier() {
        IConfigurationChannel channel = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel();
        return channel != null ? channel.getComponentName() : null;
    }

    /** The id of the component the call reached. */
    public String getTargetEntity() {
        return componentId;
    }

    /** The business transaction the call runs in on this tier: the thread's current one. */
    public String getTransactionName() {
        // Read on the calling thread, so a crumb consulted on another thread reports that thread's
        // transaction; the result is null when there is no current transaction or it has no
        // business transaction.
        TransactionContext5 transaction = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        return transaction != null && transaction.getBusinessTransaction() != null
                ? transaction.getBusinessTransaction().getName() : null;
    }

    /** When the call reached this tier. */
    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; e.g. origin application A, transaction B and component C
        // give "A/B/<exit>/<name>/<value>/<node>->C/SYNC".
        return originAppId + "/" + originBtId + "/" + exitPointType + "/" + name + "/" + value + "/" + originNodeId
                + "->" + componentId + "/" + callType;
    }
}
