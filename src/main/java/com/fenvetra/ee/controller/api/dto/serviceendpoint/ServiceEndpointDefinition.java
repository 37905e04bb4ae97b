/*
 * Defines a service endpoint under a name, by the entry point type it applies to and the
 * IMatchPointRule that picks matching calls; all three are read-only through getters.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

public class ServiceEndpointDefinition {

    private TransactionEntryPointType entryPointType;
    private IMatchPointRule matchPointRule;
    private String name;

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    /** @return the name of the service endpoint the rule defines */
    public String getName() {
        return name;
    }
}
