/*
 * Identifies a method to match by class, name, parameter types and match type, with conditions on
 * invocation data and a no-args-only flag.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class POJOMethodDefinition {

    private String className;
    private MethodInvocationDataMatchCondition[] matchConditions;
    private String[] methodParameterTypes;
    private POJOMatchType matchType;
    private String methodName;
    /**
     * matchType, methodName and this flag have no setters, so they keep their null or false
     * defaults for instances built here.
     */
    private boolean matchNoArgsOnly;

    public String getClassName() {
        return className;
    }

    public MethodInvocationDataMatchCondition[] getMatchConditions() {
        return matchConditions;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getMethodParameterTypes() {
        return methodParameterTypes;
    }

    public boolean isMatchNoArgsOnly() {
        return matchNoArgsOnly;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMatchConditions(MethodInvocationDataMatchCondition[] matchConditions) {
        this.matchConditions = matchConditions;
    }

    /**
     * The array is stored as given; null and an empty array stay distinct.
     */
    public void setMethodParameterTypes(String[] methodParameterTypes) {
        this.methodParameterTypes = methodParameterTypes;
    }
}
