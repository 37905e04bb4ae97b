/*
 * Each getter delegates straight to the response builder held since construction; nothing is
 * copied or cached here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.NodeResponseBuilder;

import java.util.Collection;

/**
 * What the controller answered to the business-transaction registration: the transactions it registered
 * (discovered), excluded and deleted, and the resolutions of the backends the agent asked about.
 */
public class CollectionResult {

    private final NodeResponseBuilder response;

    /**
     * Every getter dereferences the builder, so it must not be null.
     */
    public CollectionResult(NodeResponseBuilder response) {
        this.response = response;
    }

    public Collection<BusinessTransaction> getDiscovered() {
        return response.getDiscovered();
    }

    public Collection<BusinessTransaction> getExcluded() {
        return response.getExcluded();
    }

    public Collection<BusinessTransaction> getDeleted() {
        return response.getDeleted();
    }

    public Collection<UnresolvedBackendCallInfo> getNodeResolutions() {
        return response.getNodeResolutions();
    }
}
