/*
 * Pairs a POJO method definition with the index of the parameter that holds the exception. Unset,
 * the index reads 0, the first parameter.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CustomLoggerDefinition {

    private POJOMethodDefinition definition;
    private int methodParamExceptionIndex;

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public int getMethodParamExceptionIndex() {
        return methodParamExceptionIndex;
    }
}
