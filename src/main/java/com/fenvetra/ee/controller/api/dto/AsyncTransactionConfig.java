/*
 * Binds an id and a configuration type to the POJO method definition that marks the bounds of an
 * asynchronous transaction. CLASS_METHOD_DEMARCATION is the only type the enum offers.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class AsyncTransactionConfig {

    private AsyncTransactionConfigType configType;
    private long id;
    private POJOMethodDefinition methodDefinition;

    public AsyncTransactionConfigType getConfigType() {
        return configType;
    }

    public long getId() {
        return id;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }
}
