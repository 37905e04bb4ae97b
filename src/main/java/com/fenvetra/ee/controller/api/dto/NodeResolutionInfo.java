/*
 * Carries what is needed to resolve an exit call to a node: the exit point type, its subtype text,
 * and extra properties as name-value pairs. The full constructor stores the properties array as
 * given, without copying, and the getter returns that same array, so changes on either side are
 * shared.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class NodeResolutionInfo implements java.io.Serializable {

    private String exitPointSubtype;
    private TransactionExitPointType exitPointType;
    private NameValuePair[] properties;

    public NodeResolutionInfo() {
    }

    public NodeResolutionInfo(TransactionExitPointType exitPointType, String exitPointSubtype, NameValuePair[] properties) {
        this.exitPointType = exitPointType;
        this.exitPointSubtype = exitPointSubtype;
        this.properties = properties;
    }

    public String getExitPointSubtype() {
        return exitPointSubtype;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }
}
