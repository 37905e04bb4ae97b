package com.fenvetra.ee.controller.api.dto;

public class AsyncTransactionConfig {

    private String configType;
    private long id;
    private String methodDefinition;

    public String getConfigType() {
        return configType;
    }

    public long getId() {
        return id;
    }

    public String getMethodDefinition() {
        return methodDefinition;
    }
}
