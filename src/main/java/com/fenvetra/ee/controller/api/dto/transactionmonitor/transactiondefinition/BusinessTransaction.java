/*
 * Identifies a business transaction by id, owning component, entry point type and internal name;
 * all of these are fixed at construction except id.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class BusinessTransaction {

    private long componentId;
    private TransactionEntryPointType entryPointType;
    private long id;
    private String internalName;

    public long getComponentId() {
        return componentId;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public long getId() {
        return id;
    }

    public String getInternalName() {
        return internalName;
    }

    /**
     * Leaves both ids at 0 and the type and name null.
     */
    public BusinessTransaction() {
    }

    public BusinessTransaction(long componentId, TransactionEntryPointType entryPointType, long id, String internalName) {
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.id = id;
        this.internalName = internalName;
    }

    /**
     * The only mutator, so id can change after construction while the other three fields stay as
     * built.
     */
    public void setId(long id) {
        this.id = id;
    }
}
