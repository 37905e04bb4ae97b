package com.fenvetra.ee.controller.api.dto.jmx;

public class MBeanExecuteOperation {

    private String objectName;
    private String operationName;
    private Object[] params;
    private String[] signature;

    public String getObjectName() {
        return objectName;
    }

    public String getOperationName() {
        return operationName;
    }

    public Object[] getParams() {
        return params;
    }

    public String[] getSignature() {
        return signature;
    }
}
