/*
 * Carries the parameters for invoking an MBean operation: object name, operation name, argument
 * values and signature type names. Nothing here checks that params and signature have the same
 * length.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanExecuteOperation implements ITransientOperationParameters {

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
