/*
 * Identifies one item of a transaction flow. The item is given either by an EntityDefinition at
 * construction or by component and backend-call ids set afterwards. The class has setters but no
 * getters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.EntityDefinition;

public class TransactionFlowItemIdentifier {

    /**
     * These primitives default to 0, and componentIdentifier to false, until their setters run.
     */
    private long componentId;
    private boolean componentIdentifier;
    private long unresolvedBackendCallId;
    private EntityDefinition entityDefinition;

    public TransactionFlowItemIdentifier() {
    }

    public TransactionFlowItemIdentifier(EntityDefinition entityDefinition) {
        this.entityDefinition = entityDefinition;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public void setComponentIdentifier(boolean componentIdentifier) {
        this.componentIdentifier = componentIdentifier;
    }

    public void setUnresolvedBackendCallId(long unresolvedBackendCallId) {
        this.unresolvedBackendCallId = unresolvedBackendCallId;
    }
}
