/*
 * Pairs a StringMatch with a method invocation gatherer config; POJOMethodDefinition holds an
 * array of these, and both fields start null until their setters run.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class MethodInvocationDataMatchCondition {

    private StringMatch match;
    private MethodInvocationDataGathererConfig methodDataGathererConfig;

    public StringMatch getMatch() {
        return match;
    }

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    public void setMethodDataGathererConfig(MethodInvocationDataGathererConfig methodDataGathererConfig) {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }
}
