/*
 * Immutable interceptor handle that only carries a data-gatherer configuration for whoever reads
 * it back through getConfig.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/** The handle of an SQS entry binding: the data gatherer that extracts the caller's id from the intercepted call. */
public class InvocationDataGatherer implements InterceptorHandle {

    /**
     * Final and set once in the constructor. Null is accepted and returned as is.
     */
    private final MethodInvocationDataGathererConfig config;

    public InvocationDataGatherer(MethodInvocationDataGathererConfig config) {
        this.config = config;
    }

    public MethodInvocationDataGathererConfig getConfig() {
        return config;
    }
}
