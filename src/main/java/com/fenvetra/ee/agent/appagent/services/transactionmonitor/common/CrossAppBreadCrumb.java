package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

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
    private boolean flag;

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

    @Override
    public String toString() {
        return originAppId + "/" + originBtId + "/" + exitPointType + "/" + name + "/" + value + "/" + originNodeId
                + "->" + componentId + "/" + callType;
    }
}
