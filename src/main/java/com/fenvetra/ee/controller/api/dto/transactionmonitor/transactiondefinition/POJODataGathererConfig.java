/*
 * Extends the named gatherer base with a method definition and per-invocation gatherer configs;
 * both are read-only here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class POJODataGathererConfig extends ADataGathererConfig {

    private POJOMethodDefinition definition;
    private MethodInvocationDataGathererConfig[] methodDataGathererConfigs;

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public MethodInvocationDataGathererConfig[] getMethodDataGathererConfigs() {
        return methodDataGathererConfigs;
    }
}
