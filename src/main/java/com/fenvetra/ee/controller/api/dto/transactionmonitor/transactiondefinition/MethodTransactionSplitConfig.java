/*
 * Holds a class match, a method name, an argument index and length, getter names and a return-type
 * flag, all read-only. With no setters or constructor, instances made here keep their defaults:
 * ints 0, the flag false and references null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class MethodTransactionSplitConfig {

    private int argumentIndex;
    private int argumentLength;
    private StringMatch className;
    private String methodName;
    private String[] recursiveGetter;
    private boolean returnType;

    public int getArgumentIndex() {
        return argumentIndex;
    }

    public int getArgumentLength() {
        return argumentLength;
    }

    public StringMatch getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getRecursiveGetter() {
        return recursiveGetter;
    }

    public boolean isReturnType() {
        return returnType;
    }
}
