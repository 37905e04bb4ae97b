/*
 * Immutable wrapper that ties one POJO gatherer configuration to a binding. InvocationRecorder
 * finds it by checking the type of each binding's handle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;

/**
 * The handle of a POJO data gatherer's binding ({@link PojoTransactionService}): the gatherer's configuration, which
 * {@link InvocationRecorder} applies at each call of the bound method.
 */
public class ExitPointRegistration implements InterceptorHandle {

    /**
     * Set once at construction; every call of the bound site reads this same configuration.
     */
    private final POJODataGathererConfig config;

    public ExitPointRegistration(POJODataGathererConfig config) {
        this.config = config;
    }

    public POJODataGathererConfig getConfig() {
        return config;
    }
}
